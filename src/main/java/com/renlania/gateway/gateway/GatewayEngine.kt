package com.renlania.gateway.gateway

import com.renlania.gateway.api.ApiError
import com.renlania.gateway.api.ApiResult
import com.renlania.gateway.api.GatewayApi
import com.renlania.gateway.api.StatusUpdate
import com.renlania.gateway.api.StatusValues
import com.renlania.gateway.api.gatewayJson
import com.renlania.gateway.core.Backoff
import com.renlania.gateway.core.Clock
import com.renlania.gateway.core.toIsoUtc
import com.renlania.gateway.data.MessageRepository
import com.renlania.gateway.data.db.ActivityLevel
import com.renlania.gateway.data.db.MessageEntity
import com.renlania.gateway.data.db.OutboxEntity
import com.renlania.gateway.sms.SmsErrors
import com.renlania.gateway.sms.SmsRequest
import com.renlania.gateway.sms.SmsSender
import com.renlania.gateway.sms.SmsSubmitException
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The state machine that claims jobs, sends them through the device SIM,
 * reports results, and drains the durable outbox.
 *
 * Every Android touch point (SMS send, blocker, clock) is behind an injected
 * interface.
 *
 * Invariants:
 *  - `sending` is reported, and a send attempt durably created, BEFORE
 *    submit — so a crash after that point is detectable, and the SMS
 *    is NEVER retransmitted.
 */
class GatewayEngine(
    private val repository: MessageRepository,
    private val api: GatewayApi,
    private val sender: SmsSender,
    /** Re-reads live config on each call. */
    private val config: suspend () -> EngineConfig,
    private val clock: Clock,
    /** Scope that owns callback-timeout timers. */
    private val appScope: CoroutineScope,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {

    @Volatile
    private var lastSendAt = 0L

    // In-memory outbox hold-off. Persisted backoffs are ALSO applied as DB
    // eligibility (per-event nextTryAt); this scalar avoids hammering when
    // every pending event shares one endpoint outage.
    @Volatile
    private var outboxFailures = 0
    @Volatile
    private var outboxHoldUntil = 0L

    /** Clears any hold-off so queued reports retry promptly. */
    fun clearOutboxHold() {
        outboxHoldUntil = 0L
        outboxFailures = 0
    }

    // ---- fetching -------------------------------------------------------

    /** When the next outbox event becomes eligible (honours the DB backoff AND
     *  the in-memory hold-off), or null if the outbox is empty. */
    suspend fun nextOutboxAttemptAt(): Long? =
        repository.nextOutboxDueAt()?.let { max(it, outboxHoldUntil) }

    /** One claim call: passes the held claims and the claim limit, then
     *  stores the result. */
    suspend fun fetch(): FetchOutcome {
        val cfg = config()
        val held = repository.heldClaims()
        return when (val result = api.claimJobs(cfg.deviceId, cfg.claimLimit, held)) {
            is ApiResult.Err -> FetchOutcome.Failure(result.error)
            is ApiResult.Ok -> {
                val summary = repository.ingest(result.value)
                if (summary.added > 0) {
                    repository.log(ActivityLevel.INFO,
                        "Fetched ${summary.added} new job${if (summary.added == 1) "" else "s"} from the server.")
                }
                FetchOutcome.Success(summary)
            }
        }
    }

    // ---- processing -----------------------------------------------------

    /**
     * Sends queued jobs oldest-first until none remain or a blocker appears.
     * Checks the sender's blocker and re-reads config before every send.
     */
    suspend fun processQueued(): ProcessOutcome {
        currentCoroutineContext().ensureActive()
        if (repository.nextQueued() == null) return ProcessOutcome.Idle

        // Re-read after every send.
        var cfg = config()
        while (true) {
            // A blocker (for example no usable SIM for this subscription) halts before any claim
            // is confirmed, so queued jobs stay untouched.
            sender.blocker(cfg.subscriptionId)?.let { return ProcessOutcome.Halted(it) }

            // Throttle: wait until messageDelayMs has passed since the last send.
            val wait = lastSendAt + cfg.messageDelayMs - clock.now()
            // lastSendAt of 0 means nothing sent since start, so the first message is never
            // delayed. Example: delay 3000 ms, last send at 10000, now 11200 gives a 1800 ms wait.
            if (lastSendAt > 0L && wait > 0L) delay(wait)

            // Re-read after the throttle wait, since the queue may have changed while waiting.
            val job = repository.nextQueued() ?: return ProcessOutcome.Idle
            val error = processOne(job, cfg)
            // Only a blocking or retry-later error from the `sending` report stops the loop; a
            // lost claim or a failed send moves on to the next job.
            if (error != null) return ProcessOutcome.Blocked(error)

            // Cancellation point between messages.
            currentCoroutineContext().ensureActive()
            if (repository.nextQueued() == null) return ProcessOutcome.Idle
            cfg = config()
        }
    }

    /** Runs one job through claim → sending → submit → await result.
     *  Returns a blocking ApiError when the worker must stop, else null. */
    private suspend fun processOne(job: MessageEntity, cfg: EngineConfig): ApiError? {
        val attemptId = newId()
        // No sequence means the job can no longer be reported, so it is skipped without contacting
        // the server.
        val seq = repository.nextSequence(job.jobId) ?: return null
        val sending = StatusUpdate(
            jobId = job.jobId,
            deviceId = cfg.deviceId,
            claimToken = job.claimToken,
            attemptId = attemptId,
            eventId = newId(),
            sequence = seq,
            status = StatusValues.SENDING,
            timestamp = clock.now().toIsoUtc(),
        )
        // Confirm send ownership BEFORE any SMS side effect.
        when (val reported = api.reportStatus(sending)) {
            is ApiResult.Err ->
                if (reported.error is ApiError.Rejected) {
                    // A rejected `sending` report means this device no longer owns the claim;
                    // dropping it locally avoids sending an SMS the server has reassigned.
                    repository.markClaimLost(job.jobId)
                    return null
                } else return reported.error // blocking / retry_later: stop the worker

            is ApiResult.Ok ->
                if (!reported.value.accepted) {
                    // Server ended ownership: drop locally and move on —
                    // never send an SMS we may not own.
                    repository.markClaimLost(job.jobId)
                    return null
                }
        }

        // Durably record "a send is about to happen" before the irreversible
        // submit; the part count is stored with the attempt.
        val started = withContext(NonCancellable) {
            // A throwing or empty divide becomes null; the attempt is still recorded with one
            // expected part so the failure has a row to land on.
            val parts = runCatching { sender.divide(job.body) }.getOrNull()
                ?.takeIf { it.isNotEmpty() }
            val armed = repository.beginAttempt(
                jobId = job.jobId,
                attemptId = attemptId,
                expectedParts = parts?.size ?: 1,
                subscriptionId = cfg.subscriptionId.takeIf { it >= 0 },
            ) ?: return@withContext false // no attempt was recorded

            if (parts == null) {
                // The platform refused to split the body: no result is
                // possible, and sending nothing is definitive → failed.
                repository.failBeforeSubmit(
                    attemptId, SmsErrors.SEND_EXCEPTION,
                    "Android could not split the message into SMS parts.",
                )
                return@withContext true
            }

            val timeout = cfg.timeoutFor(parts.size)
            // The timer runs on appScope, not this coroutine, so it still fires if the worker is
            // cancelled while awaiting the result; markUncertain is expected to leave an attempt
            // that already finished as it is.
            appScope.launch {
                delay(timeout)
                repository.markUncertain(
                    attemptId, SmsErrors.CALLBACK_TIMEOUT,
                    "Android did not confirm the result in time. The message may or may not have been sent.",
                )
            }

            try {
                sender.submit(
                    SmsRequest(
                        jobId = job.jobId,
                        attemptId = attemptId,
                        recipient = job.recipient,
                        parts = parts,
                        subscriptionId = cfg.subscriptionId,
                    ),
                )
                repository.markSubmitted(attemptId)
            } catch (e: SmsSubmitException) {
                // Typed pre-submit failure: definitively nothing was sent.
                repository.failBeforeSubmit(attemptId, e.code, e.message)
            } catch (e: Exception) {
                repository.failBeforeSubmit(
                    attemptId, SmsErrors.SEND_EXCEPTION,
                    "Android could not start sending (${e.javaClass.simpleName}).",
                )
            }
            // Count the attempt for pacing even if the app is killed while
            // awaiting the result.
            lastSendAt = clock.now()
            true
        }
        // False means beginAttempt recorded nothing, so no SMS went out and the job is skipped
        // without a report.
        if (!started) return null

        // Suspends until a callback, the timeout timer or failBeforeSubmit ends the attempt; with
        // no timer launched, the failBeforeSubmit paths are the ones that end it.
        repository.awaitAttemptFinished(attemptId)
        // Pace from the moment the result arrived.
        lastSendAt = clock.now()
        // Report the result promptly instead of waiting for the next drain pass.
        // A report that cannot be delivered now stays durable and backs off.
        flushOutbox()
        return null
    }

    // ---- outbox ---------------------------------------------------------

    /**
     * Delivers due outbox events in order per job. An event that is not yet
     * due holds the later events of the same job; a failed delivery stops the
     * pass and sets a shared hold-off. A successful report resets the failure
     * count.
     */
    suspend fun flushOutbox(): FlushOutcome {
        val cfg = config()
        // The shared hold-off skips the whole pass, even for events whose own nextTryAt has
        // passed.
        if (clock.now() < outboxHoldUntil) return FlushOutcome(0, null)

        var synced = 0
        var failure: Pair<OutboxEntity, ApiError>? = null
        val blockedJobs = HashSet<String>()
        val events = repository.pendingOutbox()
        for (event in events) {
            // Cancellation point per event.
            currentCoroutineContext().ensureActive()
            // Once a job is blocked, its later events are skipped so reports for one job never
            // arrive out of order.
            if (event.jobId in blockedJobs) continue
            val now = clock.now()
            // Events are assumed to arrive in per-job order from pendingOutbox; the first
            // not-yet-due event holds every later one of the same job.
            if (event.nextTryAt > now) {
                blockedJobs += event.jobId // hold this job's later reports too
                continue
            }
            val update = runCatching { gatewayJson.decodeFromString(StatusUpdate.serializer(), event.payload) }.getOrNull()
                ?: run {
                    // Corrupt local payload: permanently non-deliverable.
                    repository.markOutboxRejected(event.eventId, "The stored update could not be read.")
                    continue
                }
            // Always report under the current device id.
            when (val reported = api.reportStatus(update.copy(deviceId = cfg.deviceId))) {
                is ApiResult.Ok -> {
                    repository.markOutboxSynced(event.eventId)
                    outboxFailures = 0
                    synced++
                }
                is ApiResult.Err -> {
                    if (reported.error is ApiError.Rejected) {
                        // Rejected for good — retrying changes nothing.
                        repository.markOutboxRejected(event.eventId, reported.error.message)
                    } else {
                        // Per-event backoff grows with this event's try count and is capped at
                        // outboxBackoffMaxMs.
                        val delayMs = Backoff.delayMs(
                            event.tryCount + 1, cfg.outboxBackoffBaseMs, cfg.outboxBackoffMaxMs,
                        )
                        repository.markOutboxRetry(event.eventId, reported.error.message, now + delayMs)
                        failure = event to reported.error
                        // One non-rejecting failure usually means the endpoint is down, so the
                        // rest of the pass would fail the same way.
                        break // stop the pass
                    }
                }
            }
        }
        failure?.let { (event, error) ->
            outboxFailures += 1
            // The hold-off grows with consecutive failed passes and only resets after a successful
            // report or clearOutboxHold.
            outboxHoldUntil = clock.now() + Backoff.delayMs(
                outboxFailures, cfg.outboxBackoffBaseMs, cfg.outboxBackoffMaxMs,
            )
            // Warns only on the first failed try of an event, so repeated retries do not flood the
            // activity log.
            if (event.tryCount == 0) {
                repository.log(ActivityLevel.WARN,
                    "Could not report the ${event.status} result for job ${event.jobId}. It is saved and will be retried.")
            }
            return FlushOutcome(synced, error)
        }
        return FlushOutcome(synced, null)
    }

    // ---- crash recovery --------------------------------------------------

    /**
     * Startup reconciliation: attempts left in `sending` get a timer that
     * fires at the end of their timeout (immediately if it has already
     * passed) and marks them `uncertain`; the SMS is never retransmitted.
     */
    suspend fun recoverInterrupted() {
        val cfg = config()
        for (attempt in repository.sendingAttempts()) {
            // Elapsed counts from the stored start time, so a restart long after the crash gives a
            // negative remaining and the timer marks the attempt uncertain at once.
            val elapsed = clock.now() - attempt.startedAt
            val remaining = cfg.timeoutFor(attempt.partCount) - elapsed
            appScope.launch {
                if (remaining > 0) delay(remaining)
                repository.markUncertain(
                    attempt.attemptId, SmsErrors.INTERRUPTED,
                    "The app stopped before Android confirmed the result. The message may or may not have been sent.",
                )
            }
        }
    }
}
