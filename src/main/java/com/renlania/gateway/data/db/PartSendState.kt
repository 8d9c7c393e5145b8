package com.renlania.gateway.data.db

/**
 * Send result of one SMS part, as reported by its sent callback.
 */
enum class PartSendState { PENDING, SENT, FAILED }
