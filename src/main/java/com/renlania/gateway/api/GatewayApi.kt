/*
 * Declares the suspend calls to the gateway server, each wrapping its outcome in ApiResult.
 */
package com.renlania.gateway.api

interface GatewayApi {
    suspend fun claimJobs(deviceId: String, limit: Int, renew: List<ClaimRenewal>): ApiResult<List<RemoteJob>>
    suspend fun reportStatus(update: StatusUpdate): ApiResult<StatusAck>

    suspend fun ping(): ApiResult<Unit>
}
