package com.renlania.gateway.gateway

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.renlania.gateway.AppGraph
import com.renlania.gateway.GatewayApp
import com.renlania.gateway.api.RemoteJob
import com.renlania.gateway.data.MessageRepository
import com.renlania.gateway.data.db.MessageWithSync
import com.renlania.gateway.data.db.OutboxEntity
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Shared plumbing of the Robolectric tests: the looper is PAUSED, the app's coroutines are not. */
object Host {
    val app: GatewayApp get() = ApplicationProvider.getApplicationContext()
    val graph: AppGraph get() = app.graph

    /** Lets the main looper (receivers, Room invalidation) run for [ms] of real and looper time. */
    fun pump(ms: Long = 20) {
        // idleFor only advances the paused looper's clock; the sleep gives the app's IO threads
        // real time to act on what the looper ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(ms)
    }

    /** Runs [block] off the main thread while the main looper keeps running. */
    fun <T> run(timeoutMs: Long = 20_000, block: suspend () -> T): T {
        // Runs on IO so this thread can keep running the main looper. A block that waits on
        // main-thread work would hang if it ran here.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        val end = System.currentTimeMillis() + timeoutMs
        while (!job.isCompleted) {
            if (System.currentTimeMillis() > end) {
                job.cancel()
                // The deadline is checked about every 5 ms, between pumps.
                error("Timed out after $timeoutMs ms")
            }
            pump(5)
        }
        // The job has completed, so this only unwraps its result or rethrows its exception.
        return runBlocking { job.await() }
    }

    /** Polls [condition] until it holds; fails with [what] after [timeoutMs]. */
    fun eventually(what: String, timeoutMs: Long = 20_000, condition: suspend () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // Each check is its own run with its own 20 s timeout. The overall deadline is checked
        // only between polls, so a slow check can overshoot timeoutMs.
        while (!run { condition() }) {
            check(System.currentTimeMillis() < end) { "Timed out after $timeoutMs ms waiting for: $what" }
            pump(100)
        }
    }

    /** Stops this test's app: its loop, timers and collectors would otherwise outlive it. */
    fun shutDown() {
        // graph is read from the current application, so this stops only this test's app.
        graph.controller.stop()
        graph.appScope.cancel()
    }
}

/**
 * The claim id is built from the job id: job("a") is claimed as "claim-a".
 */
fun job(id: String, to: String = "+15550100001", text: String = "Code 1234") = RemoteJob(id, to, text, "claim-$id")

/**
 * Takes [jobId] through ingest, the `sending` sequence and an attempt of [parts] parts, as the
 * engine does before submit; [sentCode] then settles every part's sent callback (null: none).
 */
suspend fun MessageRepository.attempt(jobId: String, parts: Int = 1, sentCode: Int? = -1): String {
    ingest(listOf(job(jobId)))
    // checkNotNull fails the test at the step the repository refused, not at a later one.
    checkNotNull(nextSequence(jobId))
    val attemptId = "attempt-$jobId"
    checkNotNull(beginAttempt(jobId, attemptId, parts, null))
    // Part indices run from 0 until parts. A sentCode of -1 equals Activity.RESULT_OK.
    if (sentCode != null) repeat(parts) { onPartSent(attemptId, it, sentCode) }
    return attemptId
}

suspend fun MessageRepository.message(jobId: String): MessageWithSync? = observeMessage(jobId).first()

suspend fun MessageRepository.events(jobId: String): List<OutboxEntity> = observeOutbox(jobId).first()
