/*
 * Runs the repository from Host's app graph under Robolectric and checks ingest and markUncertain
 * through the stored rows and events. Every call goes through Host.run, and Host is shut down
 * after each test. The job and attempt helpers build the data.
 */
package com.renlania.gateway.data

import com.renlania.gateway.data.db.AttemptState
import com.renlania.gateway.data.db.MessageState
import com.renlania.gateway.data.db.OutboxState
import com.renlania.gateway.gateway.Host
import com.renlania.gateway.gateway.attempt
import com.renlania.gateway.gateway.events
import com.renlania.gateway.gateway.job
import com.renlania.gateway.gateway.message
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageRepositoryTest {
    /**
     * A getter, so Host.graph is read again on each use rather than captured when the test
     * instance is built.
     */
    private val repository get() = Host.graph.realEnvironment.repository

    @After
    fun tearDown() = Host.shutDown()

    @Test
    fun `ingest keeps a redelivered job as it was, fails an invalid one and ignores unusable ones`() {
        assertEquals(IngestSummary(added = 1), Host.run { repository.ingest(listOf(job("r-1"))) })
        val second = Host.run {
            repository.ingest(
                listOf(
                    job("r-1").copy(claimToken = "claim-again"),
                    job("r-invalid", to = "not-a-number"),
                    job("r-no-claim").copy(claimToken = " "),
                    job(" "),
                ),
            )
        }
        // The redelivered r-1 counts as a duplicate and the bad recipient as invalid. The blank
        // claim token and the blank job ID both count as ignored.
        assertEquals(IngestSummary(duplicates = 1, invalid = 1, ignored = 2), second)

        val kept = Host.run { repository.message("r-1") }!!.message
        assertEquals(MessageState.QUEUED, kept.state)
        // The token stored from the first ingest wins; the redelivery's token is not applied.
        assertEquals("claim-r-1", kept.claimToken)
        // Only r-1 is a held claim; the invalid job stored as failed is not among them.
        assertEquals(listOf("r-1"), Host.run { repository.heldClaims() }.map { it.jobId })

        // An invalid job is stored failed, never attempted, with a `failed` report to send.
        val invalid = Host.run { repository.message("r-invalid") }!!.message
        assertEquals(MessageState.FAILED, invalid.state)
        assertEquals("INVALID_RECIPIENT", invalid.errorCode)
        assertEquals(0, invalid.attemptCount)
        val report = Host.run { repository.events("r-invalid") }.single()
        assertEquals(Triple("failed", 1, OutboxState.PENDING), Triple(report.status, report.sequence, report.state))
        assertTrue(report.attemptId.isNotBlank() && report.payload.contains("\"error_code\":\"INVALID_RECIPIENT\""))

        // Ignored jobs are not stored at all, which leaves r-1 and r-invalid as the only 2
        // messages.
        assertNull(Host.run { repository.message("r-no-claim") })
        assertEquals(2, Host.run { repository.observeMessages().first() }.size)
    }

    @Test
    fun `markUncertain leaves an attempt that already finished as it is`() {
        // The attempt helper finishes the attempt as sent, so markUncertain meets an attempt that
        // has already ended.
        val attemptId = Host.run { repository.attempt("u-1") }
        Host.run { repository.markUncertain(attemptId, "CALLBACK_TIMEOUT", "No callback in time.") }

        val message = Host.run { repository.message("u-1") }!!.message
        assertEquals(MessageState.SENT, message.state)
        assertNull(message.errorCode)
        assertEquals(AttemptState.SENT, Host.run { repository.observeAttempts("u-1").first() }.single().state)
        // No `unknown` report is added; the only event is the earlier `sent`.
        assertEquals(listOf("sent"), Host.run { repository.events("u-1") }.map { it.status })
    }
}
