/*
 * Pairs a job id with a claim token, serialized under the names job_id and claim_token.
 */
package com.renlania.gateway.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClaimRenewal(
    @SerialName("job_id") val jobId: String,
    @SerialName("claim_token") val claimToken: String,
)
