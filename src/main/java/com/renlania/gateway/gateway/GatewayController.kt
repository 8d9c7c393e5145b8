package com.renlania.gateway.gateway

import com.renlania.gateway.api.ApiError
import com.renlania.gateway.core.Backoff
import com.renlania.gateway.core.Clock
import com.renlania.gateway.data.db.ActivityLevel
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the gateway loop lifecycle. The loop runs only while the gateway is
 * enabled and in the foreground.
 */
class GatewayController(
    private val scope: CoroutineScope,
    private val environment: suspend () -> GatewayEnvironment,
    private val online: StateFlow<Boolean>,
    private val pollIntervalMs: suspend () -> Long,
    private val clock: Clock = Clock.system,
    private val maxBackoffMs: Long = 300_000L,
    private val minWaitMs: Long = 500L,
) {
    private val _status = MutableStateFlow(GatewayStatus())
    val status: StateFlow<GatewayStatus> = _status

    /**
     * CONFLATED keeps at most one pending wake. Several wakes during a pass collapse into one
     * early pass and are never lost.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val loopMutex = Mutex()
    private var loopJob: Job? = null
    private val lock = Any()

    init {
        // On connectivity changes: clear outbox holds when back online and
        // wake the loop.
        scope.launch {
            // drop(1) skips the value a StateFlow emits on subscription, so only real changes
            // clear holds or wake the loop.
            online.drop(1).collect { isOnline ->
                if (isOnline) runCatching { environment().engine.clearOutboxHold() }
                wake.trySend(Unit)
            }
        }
    }

    /**
     * Turns the gateway on. Validates the configuration and the sender first;
     * a problem blocks the start and is returned as the reason instead of
     * enabling. The loop itself runs only while the app is foregrounded.
     */
    suspend fun start(): String? {
        val env = environment()
        env.configProblem()?.let { message ->
            _status.update { it.copy(lastError = message) }
            return message
        }
        // A blocker from the sender for the configured subscription refuses the start. The reason
        // is stored as lastError and enabled stays false.
        env.sender.blocker(env.subscriptionId() ?: -1)?.let { blocker ->
            _status.update { it.copy(lastError = blocker.message) }
            return blocker.message
        }
        env.repository.log(ActivityLevel.INFO, "Gateway started.")
        _status.update { it.copy(enabled = true) }
        reconcile()
        return null
    }

    /** Turns the gateway off and cancels the loop. */
    fun stop(reason: String? = null) {
        // The flag is read before the update, so only a real transition from on to off is logged.
        // A repeated stop writes nothing.
        val wasEnabled = _status.value.enabled
        _status.update {
            it.copy(enabled = false, lastError = reason ?: it.lastError)
        }
        reconcile()
        if (wasEnabled) scope.launch {
            runCatching {
                environment().repository.log(ActivityLevel.INFO, reason ?: "Gateway stopped.")
            }
        }
    }

    /** Updates the foreground state; the loop runs only while foregrounded. */
    fun setForeground(foreground: Boolean) {
        _status.update { it.copy(foreground = foreground) }
        reconcile()
    }

    /** Interrupts the idle wait so the next pass runs now. */
    fun wake() {
        wake.trySend(Unit)
    }

    fun clearError() {
        _status.update { it.copy(lastError = null) }
    }

    /**
     * The lock makes the check of loopJob and its replacement a single step. This matters because
     * start, stop and setForeground can call this from different threads.
     */
    private fun reconcile() = synchronized(lock) {
        val s = _status.value
        if (s.enabled && s.foreground) {
            val job = loopJob
            // A finished or cancelled job is replaced. A live one is kept, so repeated reconcile
            // calls never stack loops.
            if (job == null || !job.isActive) {
                // The mutex ensures a new loop starts only after a cancelled one has left runLoop.
                // Without it, a quick stop and start could run two loops on the same engine.
                loopJob = scope.launch { loopMutex.withLock { runLoop() } }
            }
        } else {
            loopJob?.cancel()
            loopJob = null
            _status.update {
                it.copy(
                    phase = if (it.enabled) GatewayPhase.PAUSED else GatewayPhase.STOPPED,
                    nextFetchAt = null,
                )
            }
        }
    }

    private suspend fun setPhase(phase: GatewayPhase, nextFetchAt: Long? = _status.value.nextFetchAt) {
        coroutineContext.ensureActive() // race guard: the loop may already be stopping
        // Re-check enabled and foreground inside the same update so a pass
        // that started before a stop can't overwrite the stopped status.
        _status.update { s ->
            if (!s.enabled || !s.foreground) s else s.copy(phase = phase, nextFetchAt = nextFetchAt)
        }
    }

    private suspend fun noteError(err: ApiError) {
        coroutineContext.ensureActive()
        _status.update { it.copy(
            connection = if (err is ApiError.Unauthorized) ConnectionState.AUTH_ERROR else ConnectionState.ERROR,
            connectionMessage = err.message,
            lastError = err.message,
        ) }
    }

    private suspend fun runLoop() {
        val env = environment()
        var failures = 0
        // The first fetch is due right away.
        var nextFetchAt = clock.now()

        // Processes queued messages. Returns false when the gateway was halted
        // and the loop must stop.
        suspend fun runProcess(env: GatewayEnvironment): Boolean {
            if (env.repository.nextQueued() != null) setPhase(GatewayPhase.PROCESSING)
            when (val r = env.engine.processQueued()) {
                ProcessOutcome.Idle -> return true
                is ProcessOutcome.Blocked -> {
                    failures++
                    noteError(r.error)
                }
                is ProcessOutcome.Halted -> {
                    coroutineContext.ensureActive()
                    env.repository.log(ActivityLevel.ERROR, "Gateway stopped: ${r.blocker.message}")
                    _status.update { it.copy(
                        enabled = false, phase = GatewayPhase.STOPPED, nextFetchAt = null,
                        lastError = r.blocker.message,
                    ) }
                    // The status is already disabled and STOPPED here. Returning false ends
                    // runLoop without going through reconcile.
                    return false
                }
            }
            // A blocked batch pushes the next fetch out by the backoff delay.
            val capMs = pollIntervalMs()
            // max keeps an already later due time. A blocked batch can postpone the next fetch but
            // never bring it forward.
            nextFetchAt = max(
                nextFetchAt,
                clock.now() + Backoff.delayMs(failures, capMs, max(maxBackoffMs, capMs)),
            )
            return true
        }

        while (true) {
            coroutineContext.ensureActive()
            if (!env.mock && !online.value) {
                // Re-checked inside the update, as in setPhase, so a stop or pause that lands
                // meanwhile keeps its STOPPED or PAUSED phase.
                _status.update { if (!it.enabled || !it.foreground) it else it.copy(
                    phase = GatewayPhase.OFFLINE,
                    connection = ConnectionState.OFFLINE,
                    connectionMessage = "No internet connection. Polling resumes automatically.",
                    nextFetchAt = null,
                ) }
                // The loop parks here until a connectivity change or an explicit wake. The online
                // collector sends into the channel on every change after the first value.
                wake.receive()
                // A wake while offline makes a fetch that fell due during the outage run on the
                // next pass. It does not wait out a schedule set before the outage.
                nextFetchAt = min(nextFetchAt, clock.now())
                continue
            }

            // Flush the outbox first.
            env.engine.flushOutbox().error?.let { noteError(it) }

            // Process anything already queued; a blocked batch skips this
            // pass's fetch.
            val failuresBefore = failures
            if (!runProcess(env)) return

            // Fetch when due; retries are scheduled by backoff.
            if (failures == failuresBefore && clock.now() >= nextFetchAt) {
                setPhase(GatewayPhase.FETCHING, null)
                val fetchStartedAt = clock.now()
                val capMs = pollIntervalMs()
                when (val fetched = env.engine.fetch()) {
                    is FetchOutcome.Failure -> {
                        failures++
                        noteError(fetched.error)
                        nextFetchAt = clock.now() +
                            Backoff.delayMs(failures, capMs, max(maxBackoffMs, capMs))
                    }
                    is FetchOutcome.Success -> {
                        // Only a successful fetch resets the failure count that drives backoff.
                        failures = 0
                        coroutineContext.ensureActive() // the loop may have been stopped during the fetch
                        _status.update { it.copy(
                            connection = ConnectionState.CONNECTED,
                            connectionMessage = null,
                            lastFetchAt = fetchStartedAt,
                            lastError = null,
                        ) }
                        // The next fetch is anchored to when this request
                        // started, not when it finished.
                        nextFetchAt = fetchStartedAt + capMs
                        if (!runProcess(env)) return
                        // Skip the polling ticks that passed while the batch
                        // was processing instead of catching up on them.
                        var skipped = 0
                        // Each step adds one poll interval until the next fetch is in the future.
                        // With a 60 s interval, a start at 0 and a batch ending at 130 s, the next
                        // fetch moves 60, 120, then 180, and two ticks are logged as skipped.
                        while (nextFetchAt <= clock.now()) {
                            nextFetchAt += capMs
                            skipped++
                        }
                        if (skipped > 0) {
                            env.repository.log(
                                ActivityLevel.INFO,
                                "Skipped $skipped polling tick${if (skipped == 1) "" else "s"} while a batch was still processing.",
                            )
                        }
                    }
                }
            }

            // Wait for the soonest of: next due fetch, next outbox retry, an
            // external wake.
            val outboxAt = env.engine.nextOutboxAttemptAt()
            val target = if (outboxAt != null) min(nextFetchAt, outboxAt) else nextFetchAt
            // The wait has a floor of minWaitMs, so a target already in the past cannot make the
            // loop spin without pausing.
            val wait = (target - clock.now()).coerceAtLeast(minWaitMs)
            // RETRY_WAIT is shown while any failure has not yet been cleared by a successful
            // fetch.
            val phase = if (failures > 0) GatewayPhase.RETRY_WAIT else GatewayPhase.WAITING
            setPhase(phase, nextFetchAt)
            // A timeout returns null and a wake returns early. Either way the loop starts its next
            // pass.
            withTimeoutOrNull(wait) { wake.receive() } // fire on wake OR timeout
        }
    }
}
