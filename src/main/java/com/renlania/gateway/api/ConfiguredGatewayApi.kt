/*
 * Each API call first runs resolve under the mutex, which validates the stored base URL and token
 * and returns either an error or a client. The call is then forwarded to that client. If settings
 * are invalid, the error comes back without any network call.
 */
package com.renlania.gateway.api

import com.renlania.gateway.settings.SettingsStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A [GatewayApi] that reads its server URL and token from [SettingsStore] on every call, so changes
 * made in Settings apply to the next call. The concrete [RetrofitGatewayApi] is rebuilt only when
 * the URL or token actually changes.
 */
class ConfiguredGatewayApi(private val settings: SettingsStore) : GatewayApi {
    /**
     * Guards cachedKey and cachedApi, so concurrent calls cannot build two clients or see a
     * half-updated pair.
     */
    private val lock = Mutex()
    private var cachedKey: Key? = null
    private var cachedApi: GatewayApi? = null

    private data class Key(val url: String, val token: String)

    private suspend fun resolve(): ApiResult<GatewayApi> = lock.withLock {
        val raw = settings.current().baseUrl
        val url = when (val v = ServerUrl.validate(raw)) {
            is ServerUrl.Result.Invalid -> return ApiResult.Err(ApiError.Invalid(v.reason))
            is ServerUrl.Result.Valid -> v.url
        }
        val token = settings.token()
        if (token.isNullOrBlank()) {
            return ApiResult.Err(ApiError.Invalid("Enter the API token in Settings."))
        }
        /**
         * Keying on both values means a token change alone also forces a rebuild.
         */
        val key = Key(url.toString(), token)
        cachedApi?.let { existing ->
            if (cachedKey == key) return ApiResult.Ok(existing)
        }
        val built = RetrofitGatewayApi(url, token)
        /**
         * Both cache fields are set only after construction succeeds, so a throwing constructor
         * leaves the previous client in place.
         */
        cachedKey = key
        cachedApi = built
        return ApiResult.Ok(built)
    }

    /**
     * A resolution error, such as a blank token, is returned here without contacting the server.
     */
    override suspend fun claimJobs(
        deviceId: String,
        limit: Int,
        renew: List<ClaimRenewal>,
    ): ApiResult<List<RemoteJob>> = when (val api = resolve()) {
        is ApiResult.Err -> api
        is ApiResult.Ok -> api.value.claimJobs(deviceId, limit, renew)
    }

    override suspend fun reportStatus(update: StatusUpdate): ApiResult<StatusAck> = when (val api = resolve()) {
        is ApiResult.Err -> api
        is ApiResult.Ok -> api.value.reportStatus(update)
    }

    override suspend fun ping(): ApiResult<Unit> = when (val api = resolve()) {
        is ApiResult.Err -> api
        is ApiResult.Ok -> api.value.ping()
    }
}
