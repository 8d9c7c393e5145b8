package com.renlania.gateway.api

import kotlinx.serialization.Serializable

/** Acknowledgement returned by the server for a status report. */
@Serializable
data class StatusAck(
    val accepted: Boolean = true,
    val reason: String? = null,
)
