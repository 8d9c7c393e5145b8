package com.renlania.gateway.gateway

/** The last known state of the link to the server; UNKNOWN until the first pass. */
enum class ConnectionState { UNKNOWN, CONNECTED, OFFLINE, ERROR, AUTH_ERROR }
