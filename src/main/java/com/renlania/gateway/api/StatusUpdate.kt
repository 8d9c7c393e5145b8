/*
 * Holds one status report for a job, keyed by job, device, claim token, attempt and event, and
 * encoded as JSON under snake_case keys.
 */
package com.renlania.gateway.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields that default to null may be missing from decoded JSON; every other field is required.
 */
@Serializable
data class StatusUpdate(
    @SerialName("job_id") val jobId: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("claim_token") val claimToken: String,
    @SerialName("attempt_id") val attemptId: String,
    @SerialName("event_id") val eventId: String,
    val sequence: Int,
    val status: String,
    @SerialName("error_code") val errorCode: String? = null,
    @SerialName("error_message") val errorMessage: String? = null,
    val timestamp: String,
    @SerialName("part_count") val partCount: Int? = null,
    @SerialName("partial_send") val partialSend: Boolean? = null,
    val parts: List<PartResult>? = null,
)
