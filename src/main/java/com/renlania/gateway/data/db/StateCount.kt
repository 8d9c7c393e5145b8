package com.renlania.gateway.data.db

/** Number of messages in one state. */
data class StateCount(
    val state: MessageState,
    val count: Int,
)
