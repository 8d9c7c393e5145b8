/*
 * Carries a job id together with its claim token, compared by value.
 */
package com.renlania.gateway.data.db

data class HeldClaim(
    val jobId: String,
    val claimToken: String,
)
