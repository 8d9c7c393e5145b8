/*
 * Holds a serializable list of remote jobs.
 */
package com.renlania.gateway.api

import kotlinx.serialization.Serializable

/**
 * Absent jobs decode as an empty list.
 */
@Serializable
data class ClaimResponse(
    val jobs: List<RemoteJob> = emptyList()
)
