/*
 * Builds a GatewayEngine by hand over a real database file, a clock the test moves through `now`,
 * a fake API and a fake sender, running on a Default-dispatcher scope. The tests check how outbox
 * flushes order reports and hold a job's later reports behind a failed one, how a whole failed
 * pass sets a hold-off that doubles, how a rejection is handled, and how attempts left sending at
 * restart are recovered. Time only moves when a test assigns `now`, so every due time can be
 * computed exactly from t0.
 */
package com.renlania.gateway.gateway

import com.renlania.gateway.api.ApiError
import com.renlania.gateway.api.ApiResult
import com.renlania.gateway.api.ClaimRenewal
import com.renlania.gateway.api.GatewayApi
import com.renlania.gateway.api.RemoteJob
import com.renlania.gateway.api.StatusAck
import com.renlania.gateway.api.StatusUpdate
import com.renlania.gateway.core.Clock
import com.renlania.gateway.data.MessageRepository
import com.renlania.gateway.data.db.AttemptState
import com.renlania.gateway.data.db.GatewayDatabase
import com.renlania.gateway.data.db.MessageState
import com.renlania.gateway.data.db.OutboxState
import com.renlania.gateway.sms.SmsBlocker
import com.renlania.gateway.sms.SmsRequest
import com.renlania.gateway.sms.SmsSender
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The engine's outbox and recovery rules over a real database, with a fixed clock and a fake server. */
@RunWith(RobolectricTestRunner::class)
class GatewayEngineTest {
    private val t0 = 1_700_000_000_000L
    /**
     * Volatile because engine work on Default threads reads the clock while the test thread writes
     * it.
     */
    @Volatile private var now = t0
    private val clock = Clock { now }
    private val database = GatewayDatabase.open(Host.app, "engine-test.db")
    private val repository = MessageRepository(database, clock)
    private val api = FakeApi()
    private val sender = FakeSender()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Report backoff starts at 1 s and is capped at 60 s.
     */
    private val config = EngineConfig("device-1", outboxBackoffBaseMs = 1_000, outboxBackoffMaxMs = 60_000)
    /**
     * The config is passed as a lambda, so the engine reads it at each use.
     */
    private val engine = GatewayEngine(repository, api, sender, { config }, clock, scope)

    @After
    fun tearDown() {
        // The scope is cancelled before the database is closed, so no engine coroutine runs
        // against a closed database.
        scope.cancel()
        database.close()
        Host.shutDown()
    }

    /** j1 then j2 each with a pending `sent` and `delivered` report. */
    private fun twoJobsWithTwoReportsEach() = Host.run {
        // Delivering part 0 makes a `sent` and a `delivered` report for each job, j1 first.
        for (jobId in listOf("j1", "j2")) repository.onPartDelivered(repository.attempt(jobId), 0, true)
    }

    private fun flush() = Host.run { engine.flushOutbox() }

    /**
     * single fails the test unless the job has exactly one report with that status.
     */
    private fun event(jobId: String, status: String) = Host.run { repository.events(jobId) }.single { it.status == status }

    @Test
    fun `a failed report backs off and holds only its own job's later reports`() {
        twoJobsWithTwoReportsEach()
        // j1's `sent` report fails twice and is accepted on the third try.
        api.failures["j1:sent"] = ArrayDeque(listOf(ApiError.Server(503), ApiError.Network("down")))

        // The pass stops at the first failure with nothing synced. The report's first retry falls
        // due at t0 + 1 000, one base delay.
        assertEquals(FlushOutcome(0, ApiError.Server(503)), flush())
        event("j1", "sent").let {
            assertEquals(Triple(1, t0 + 1_000, ApiError.Server(503).message), Triple(it.tryCount, it.nextTryAt, it.lastError))
        }

        // j1's `sent` is not due yet: j2 goes on, j1's `delivered` waits behind it.
        engine.clearOutboxHold()
        api.calls.clear()
        // j2 is unaffected, but j1's `delivered` report is not sent while j1's `sent` is pending.
        assertEquals(FlushOutcome(2, null), flush())
        assertEquals(listOf("j2:sent", "j2:delivered"), api.calls)

        now = t0 + 1_000
        assertEquals(FlushOutcome(0, ApiError.Network("down")), flush())
        // A second failure doubles the delay: due at now + 2 000, that is t0 + 3 000.
        assertEquals(2 to now + 2_000, event("j1", "sent").let { it.tryCount to it.nextTryAt })

        // The third try meets an empty error queue and is accepted, and j1's `delivered` report
        // follows in the same pass.
        now += 2_000
        api.calls.clear()
        assertEquals(FlushOutcome(2, null), flush())
        assertEquals(listOf("j1:sent", "j1:delivered"), api.calls)
        assertTrue(Host.run { repository.events("j1") + repository.events("j2") }.all { it.state == OutboxState.SYNCED })
        // Every report carries the device ID from the config.
        assertTrue(api.devices.all { it == "device-1" })
    }

    @Test
    fun `a failed pass holds every report until the hold-off grows out or is cleared`() {
        twoJobsWithTwoReportsEach()
        api.failures["j1:sent"] = ArrayDeque(listOf(ApiError.Server(500), ApiError.Server(500)))

        // The failed pass leaves a hold-off of one base delay.
        flush()
        assertEquals(t0 + 1_000, Host.run { engine.nextOutboxAttemptAt() })
        // One millisecond early, the pass does nothing at all and returns (0, null).
        now = t0 + 999
        assertEquals(FlushOutcome(0, null), flush())
        assertEquals(listOf("j1:sent"), api.calls) // j2's due reports wait out the hold too

        // A second failed pass in a row doubles the hold-off.
        now = t0 + 1_000
        flush()
        // The second failed pass happens at t0 + 1 000 with a 2 000 ms hold-off, so the next
        // attempt is at t0 + 3 000.
        assertEquals(t0 + 3_000, Host.run { engine.nextOutboxAttemptAt() })

        engine.clearOutboxHold()
        // With the hold cleared, the next attempt falls back to the earliest due report, j2's, due
        // since t0. The flush then syncs j2's two reports, while j1's `sent` report is not due
        // until t0 + 3 000.
        assertEquals(t0, Host.run { engine.nextOutboxAttemptAt() })
        assertEquals(FlushOutcome(2, null), flush())
    }

    @Test
    fun `a rejected report is marked rejected and the pass goes on`() {
        twoJobsWithTwoReportsEach()
        api.failures["j1:sent"] = ArrayDeque(listOf(ApiError.Rejected(409, "claim gone")))

        // The rejected report is not counted, so 3 of the 4 are synced.
        assertEquals(FlushOutcome(3, null), flush())
        // A rejection does not hold j1's later report: `delivered` is still sent in the same pass,
        // in the order shown here, with every `sent` before any `delivered`.
        assertEquals(listOf("j1:sent", "j2:sent", "j1:delivered", "j2:delivered"), api.calls)
        val rejected = event("j1", "sent")
        assertEquals(OutboxState.REJECTED to ApiError.Rejected(409, "claim gone").message, rejected.state to rejected.lastError)
        // A rejection sets no hold-off, and no report is left pending.
        assertNull(Host.run { engine.nextOutboxAttemptAt() })
    }

    @Test
    fun `an attempt left sending at start ends unknown once its timeout has passed and is never sent again`() {
        // With no sent code the attempt stays SENDING, as if the app died mid-send. It began at
        // t0.
        val crashed = Host.run { repository.attempt("crashed", sentCode = null) }
        now = t0 + 100_000
        // The second attempt begins at t0 + 100 000.
        Host.run { repository.attempt("recent", sentCode = null) }
        // Restart 150 s after the first attempt began: its 120 s timeout is over, the other's is not.
        now = t0 + 150_000
        // Recovery settles asynchronously, which is why the next line polls.
        Host.run { engine.recoverInterrupted() }

        Host.eventually("crashed attempt settled") { repository.message("crashed")!!.message.state != MessageState.SENDING }
        val attempt = Host.run { repository.observeAttempts("crashed").first() }.single()
        assertEquals(crashed, attempt.attemptId)
        assertEquals(AttemptState.UNKNOWN to "INTERRUPTED", attempt.state to attempt.errorCode)
        assertEquals(MessageState.UNKNOWN, Host.run { repository.message("crashed") }!!.message.state)
        // The `unknown` report takes sequence 2 and is the only report listed for the job.
        assertEquals(listOf("unknown" to 2), Host.run { repository.events("crashed") }.map { it.status to it.sequence })

        // Gives scheduled work time to run, then shows the recent attempt is still SENDING.
        Host.pump(200)
        assertEquals(MessageState.SENDING, Host.run { repository.message("recent") }!!.message.state)
        // Neither interrupted message is put back in the queue: nothing is processed or submitted.
        // No report is sent, since nothing flushed the outbox.
        assertEquals(ProcessOutcome.Idle, Host.run { engine.processQueued() })
        assertEquals(0, sender.submitted)
        assertTrue(api.calls.isEmpty())
    }

    private class FakeApi : GatewayApi {
        /** "jobId:status" of every report, in order. */
        val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val devices: MutableList<String> = Collections.synchronizedList(mutableListOf())
        /** Errors to answer, one per report, before a report of that "jobId:status" is accepted. */
        val failures = HashMap<String, ArrayDeque<ApiError>>()

        override suspend fun claimJobs(deviceId: String, limit: Int, renew: List<ClaimRenewal>) =
            ApiResult.Ok(emptyList<RemoteJob>())

        override suspend fun reportStatus(update: StatusUpdate): ApiResult<StatusAck> {
            val key = "${update.jobId}:${update.status}"
            calls += key
            devices += update.deviceId
            // Takes the next queued error for this key. When the key is missing or its queue is
            // empty, the report is accepted with a default ack.
            return failures[key]?.removeFirstOrNull()?.let { ApiResult.Err(it) } ?: ApiResult.Ok(StatusAck())
        }

        override suspend fun ping() = ApiResult.Ok(Unit)
    }

    /**
     * Counts submissions, sends each message as one part and never reports a blocker.
     */
    private class FakeSender : SmsSender {
        @Volatile var submitted = 0
        override fun divide(message: String) = listOf(message)
        override suspend fun submit(request: SmsRequest) { submitted++ }
        override fun blocker(subscriptionId: Int): SmsBlocker? = null
    }
}
