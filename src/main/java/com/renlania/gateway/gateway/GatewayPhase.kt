package com.renlania.gateway.gateway

/** The gateway's externally visible activity. */
enum class GatewayPhase {
    /**
     * Order here carries no meaning in the shown code.
     */
    STOPPED,
    PAUSED,
    OFFLINE,
    FETCHING,
    PROCESSING,
    WAITING,
    RETRY_WAIT,
}
