/*
 * Wraps a GatewayApi so that claimJobs, reportStatus and ping all share one Mutex: each call
 * suspends until any earlier call through this wrapper returns, then passes its arguments on
 * unchanged and returns the delegate's result.
 */
package com.renlania.gateway.api

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Permits at most one in-flight call to the delegate at a time.
 */
class SerializedGatewayApi(
    private val delegate: GatewayApi,
) : GatewayApi {
    /**
     * One lock covers all three methods, so a ping waits behind a pending claim; the kotlinx Mutex
     * is not reentrant, so a delegate calling back into this wrapper would suspend forever.
     */
    private val mutex = Mutex()

    override suspend fun claimJobs(
        deviceId: String,
        limit: Int,
        renew: List<ClaimRenewal>,
    ): ApiResult<List<RemoteJob>> = mutex.withLock {
        delegate.claimJobs(deviceId = deviceId, limit = limit, renew = renew)
    }

    override suspend fun reportStatus(update: StatusUpdate): ApiResult<StatusAck> = mutex.withLock {
        delegate.reportStatus(update)
    }

    override suspend fun ping(): ApiResult<Unit> = mutex.withLock {
        delegate.ping()
    }
}
