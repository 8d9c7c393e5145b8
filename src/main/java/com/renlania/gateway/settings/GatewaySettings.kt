package com.renlania.gateway.settings

/**
 * The stored settings. The token itself is not included, only whether one is stored; a
 * subscriptionId of -1 means the default SMS SIM.
 */
data class GatewaySettings(
    val baseUrl: String = "",
    val tokenConfigured: Boolean = false,
    val subscriptionId: Int = -1,
    val simLabel: String? = null,
    val pollIntervalSec: Int = 20,
    val messageDelayMs: Long = 2_000L,
    val mockMode: Boolean = false,
    val deviceId: String = "",
)
