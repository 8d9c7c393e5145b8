/*
 * Runs RetrofitGatewayApi against a MockWebServer and checks each ApiResult it returns. The server
 * starts when the test instance is built, answers in the order responses are enqueued, and shuts
 * down after each test. The tests cover four things: how HTTP status codes map to ApiError kinds,
 * the shape of a claim request, how status acknowledgements default, and what unreadable bodies
 * and network failures become.
 */
package com.renlania.gateway.api

import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RetrofitGatewayApiTest {
    /**
     * Starting in the initializer makes `server.url` usable when the next field builds the API.
     * JUnit creates a fresh instance per test, so each test gets its own server.
     */
    private val server = MockWebServer().apply { start() }
    private val api = RetrofitGatewayApi(server.url("/gw/"), "secret")

    @After
    fun tearDown() = server.shutdown()

    /**
     * Each call enqueues one response with an empty JSON body and pings. If ping succeeds, the
     * cast throws ClassCastException and the test fails.
     */
    private fun error(code: Int): ApiError {
        server.enqueue(MockResponse().setResponseCode(code).setBody("{}"))
        return (runBlocking { api.ping() } as ApiResult.Err).error
    }

    @Test
    fun `http codes map to unauthorized, server and rejected errors`() {
        assertEquals(ApiError.Unauthorized(401), error(401))
        assertEquals(ApiError.Unauthorized(403), error(403))
        // These codes all map to Server, and later assertions show Server is retryable.
        listOf(408, 425, 429, 500, 503).forEach { assertEquals(ApiError.Server(it), error(it)) }
        // The body is "{}", so the 409 reason shown here is a fixed text, not one read from the
        // response.
        assertEquals(ApiError.Rejected(409, "the job claim is no longer valid"), error(409))
        assertEquals(ApiError.Rejected(404, null), error(404))
        assertTrue(!error(404).retryable && error(503).retryable)
    }

    @Test
    fun `claim sends the bearer token and reads the jobs`() = runBlocking {
        // The unknown "extra" field must be ignored rather than fail parsing.
        server.enqueue(MockResponse().setBody("""{"jobs":[{"job_id":"j1","to":"+1555","message":"hi","claim_token":"c1","extra":1}]}"""))
        val jobs = (api.claimJobs("dev", 5, listOf(ClaimRenewal("j0", "c0"))) as ApiResult.Ok).value
        assertEquals(listOf(RemoteJob("j1", "+1555", "hi", "c1")), jobs)
        val request = server.takeRequest()
        // The "/gw/" base path is kept as a prefix, so request paths are resolved relative to it.
        assertEquals("/gw/api/sms/jobs/claim", request.path)
        assertEquals("Bearer secret", request.getHeader("Authorization"))
        // Renewals go out under "renew" with snake_case field names.
        assertTrue(request.body.readUtf8().contains("\"renew\":[{\"job_id\":\"j0\",\"claim_token\":\"c0\"}]"))
    }

    @Test
    fun `status acks default when the body is blank or unreadable`() = runBlocking {
        // The slash in "j/1" checks that the job ID is escaped as a single path segment.
        val update = StatusUpdate("j/1", "dev", "c1", "a1", "e1", 1, StatusValues.SENT, timestamp = "2026-01-01T00:00:00Z")
        // A body-less 204 and an unparsable body both yield the default StatusAck. Only a readable
        // body can carry accepted=false and a reason.
        server.enqueue(MockResponse().setResponseCode(204))
        assertEquals(ApiResult.Ok(StatusAck()), api.reportStatus(update))
        server.enqueue(MockResponse().setBody("not json"))
        assertEquals(ApiResult.Ok(StatusAck()), api.reportStatus(update))
        server.enqueue(MockResponse().setBody("""{"accepted":false,"reason":"gone"}"""))
        assertEquals(ApiResult.Ok(StatusAck(false, "gone")), api.reportStatus(update))
        // takeRequest returns the earliest recorded request, so this checks the first report's
        // path.
        assertEquals("/gw/api/sms/jobs/j%2F1/status", server.takeRequest().path)
    }

    @Test
    fun `unreadable bodies and network failures become invalid and network errors`() = runBlocking {
        // Valid JSON with the wrong type for "jobs" becomes Invalid, not Network.
        server.enqueue(MockResponse().setBody("""{"jobs":"nope"}"""))
        assertEquals(
            ApiError.Invalid("The server returned a response the app could not read."),
            (api.claimJobs("dev", 1, emptyList()) as ApiResult.Err).error,
        )
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
        assertTrue((api.ping() as ApiResult.Err).error is ApiError.Network)
        // Once the server is shut down nothing listens at this URL, so connecting fails and gives
        // the fixed Network message.
        val closed = server.url("/").toString()
        server.shutdown()
        assertEquals(
            ApiError.Network("Could not connect to the server."),
            (RetrofitGatewayApi(closed.toHttpUrl(), "t").ping() as ApiResult.Err).error,
        )
    }
}
