/*
 * Serializable claim payload: a device, a job limit and renewals.
 */
package com.renlania.gateway.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized key is device_id, and an absent renew decodes as empty.
 */
@Serializable
data class ClaimRequest(
    @SerialName("device_id") val deviceId: String,
    val limit: Int,
    val renew: List<ClaimRenewal> = emptyList()
)
