package com.renlania.gateway.ui.common

/** Shared semantic tones. */
enum class Tone { GOOD, INFO, WARN, BAD, NEUTRAL }
