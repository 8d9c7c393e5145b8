package com.renlania.gateway.api

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.serialization.SerializationException
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * OkHttp + Retrofit + kotlinx.serialization implementation of [GatewayApi].
 *
 * Every call is non-retryable (OkHttp `retryOnConnectionFailure(false)`) and a hard timeout is
 * set. No network failure is retried at this layer.
 */
class RetrofitGatewayApi(baseUrl: HttpUrl, token: String) : GatewayApi {

    /**
     * The token is captured once and added to every request by the interceptor; changing it means
     * building a new instance.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        // Absolute ceiling on any single call, however the socket stalls.
        .callTimeout(30, TimeUnit.SECONDS)
        // Non-retryable: never silently re-send a (claim) request.
        .retryOnConnectionFailure(false)
        .addInterceptor { chain ->
            chain.proceed(
                chain
                    .request()
                    .newBuilder()
                    .header("Authorization", "Bearer $token")
                    .header("Accept", "application/json")
                    .build(),
            )
        }
        .build()

    private val service: SmsGatewayService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(
            gatewayJson.asConverterFactory("application/json".toMediaType()),
        )
        .build()
        .create(SmsGatewayService::class.java)

    override suspend fun claimJobs(
        deviceId: String,
        limit: Int,
        renew: List<ClaimRenewal>,
    ): ApiResult<List<RemoteJob>> =
        call({ service.claim(ClaimRequest(deviceId = deviceId, limit = limit, renew = renew)) }) {
            // A 2xx with no body or no jobs field yields an empty list, not an error.
            it.body()?.jobs ?: emptyList()
        }

    override suspend fun reportStatus(update: StatusUpdate): ApiResult<StatusAck> =
        call({ service.status(update.jobId, update) }) { response ->
            // Read the body once. A 2xx with an empty or unparseable body yields a default ack
            // rather than an error.
            val text = response.body()?.string().orEmpty()
            // A blank body, such as from a 204, also yields the default ack.
            if (text.isBlank()) {
                StatusAck()
            } else {
                // A decode failure here falls back to a default ack, so it never reaches the
                // SerializationException branch in call.
                runCatching { gatewayJson.decodeFromString(StatusAck.serializer(), text) }
                    .getOrDefault(StatusAck())
            }
        }

    /**
     * The response body is ignored; any 2xx counts as success.
     */
    override suspend fun ping(): ApiResult<Unit> =
        call({ service.ping() }) { }

    /**
     * Executes [request] and maps the outcome to an [ApiResult]. Only cancellation escapes.
     *
     * Exceptions are caught by type:
     *  - [CancellationException] is rethrown (structured concurrency);
     *  - [SerializationException] (unreadable success body) and all other non-network
     *    exceptions → [ApiError.Invalid];
     *  - [IOException] (network failure) → [ApiError.Network].
     *
     * On a non-2xx response the error body is closed and the status code is mapped by [errorFor];
     * [map] only runs for a 2xx response.
     */
    private suspend fun <R, T> call(request: suspend () -> Response<R>, map: (Response<R>) -> T): ApiResult<T> =
        try {
            // Exceptions thrown while the request suspends are caught below. A throwing map also
            // counts, since it runs inside the try.
            val response = request()
            if (response.isSuccessful) ApiResult.Ok(map(response))
            else {
                // Closing the unread error body releases the connection; without it the connection
                // is not returned to OkHttp's pool.
                response.errorBody()?.close()
                ApiResult.Err(errorFor(response.code()))
            }
        } catch (t: CancellationException) {
            // Structured concurrency must be honored — never swallow a cancellation.
            throw t
        } catch (t: SerializationException) {
            // Malformed or unknown JSON success body. Must be caught before the Exception fallback.
            ApiResult.Err(ApiError.Invalid("The server returned a response the app could not read."))
        } catch (t: IOException) {
            // Every IOException, timeouts included, becomes Network; none is retried here.
            ApiResult.Err(ApiError.Network(networkMessage(t)))
        } catch (t: Exception) {
            // Any other non-cancellation failure is reported instead of propagated.
            ApiResult.Err(ApiError.Invalid("Unexpected error talking to the server (${t.javaClass.simpleName})."))
        }

    private fun errorFor(code: Int): ApiError = when {
        code == 401 || code == 403 -> ApiError.Unauthorized(code)
        // These codes map to Server (408, 425, 429 and every code from 500 up); 401 and 403 are
        // checked first.
        code == 429 || code == 408 || code == 425 || code >= 500 -> ApiError.Server(code)
        // 409 is the only rejection that carries a reason; every other unlisted code, including
        // 3xx and other 4xx, becomes Rejected with a null reason.
        code == 409 -> ApiError.Rejected(code, reason = "the job claim is no longer valid")
        else -> ApiError.Rejected(code, reason = null)
    }

    /**
     * SocketTimeoutException is a subclass of InterruptedIOException, and an expired callTimeout
     * surfaces as a plain InterruptedIOException, so both get the timeout message.
     */
    private fun networkMessage(t: IOException): String = when (t) {
        is UnknownHostException -> "The server could not be found. Check the URL and your connection."
        is SocketTimeoutException, is InterruptedIOException -> "The server did not respond in time."
        is ConnectException -> "Could not connect to the server."
        is SSLException -> "A secure (TLS) connection could not be established with the server."
        else -> "Network error (${t.javaClass.simpleName})."
    }
}
