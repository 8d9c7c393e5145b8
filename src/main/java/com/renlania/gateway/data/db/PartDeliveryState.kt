package com.renlania.gateway.data.db

/**
 * Delivery result of one SMS part, as reported by its delivery callback.
 */
enum class PartDeliveryState { PENDING, DELIVERED, FAILED }
