package com.renlania.gateway.gateway

/** Everything the UI needs to render the gateway's current state. */
data class GatewayStatus(
    val enabled: Boolean = false,
    val foreground: Boolean = false,
    val phase: GatewayPhase = GatewayPhase.STOPPED,
    val connection: ConnectionState = ConnectionState.UNKNOWN,
    val connectionMessage: String? = null,
    val lastFetchAt: Long? = null,
    val nextFetchAt: Long? = null,
    val lastError: String? = null,
)
