/*
 * Models one job as serialized data, mapping snake_case keys to the id and claim token.
 */
package com.renlania.gateway.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so absent keys decode without error.
 */
@Serializable
data class RemoteJob(
    @SerialName("job_id") val jobId: String = "",
    val to: String = "",
    val message: String = "",
    @SerialName("claim_token") val claimToken: String = "",
)
