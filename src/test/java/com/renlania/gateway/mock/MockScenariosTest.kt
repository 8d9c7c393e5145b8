/*
 * Runs the gateway in mock mode end to end and checks how each scripted job of the first round
 * ended. The test switches to mock mode with no delay between messages and a five second poll,
 * then starts the controller. It polls the mock repository until the round has settled and synced,
 * and stops the controller. It then compares each scenario's state, error code and attempt count,
 * along with its parts, attempts and outbox statuses. tearDown turns mock mode off before shutting
 * the app down.
 */
package com.renlania.gateway.mock

import com.renlania.gateway.data.db.MessageState
import com.renlania.gateway.data.db.MessageWithSync
import com.renlania.gateway.data.db.PartDeliveryState
import com.renlania.gateway.gateway.Host
import com.renlania.gateway.gateway.events
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mock mode end to end: the controller runs the mock server's script through the mock radio. */
@RunWith(RobolectricTestRunner::class)
class MockScenariosTest {
    @After
    fun tearDown() {
        // The settings DataStore outlives this test's app; later tests expect the real mode.
        Host.run { Host.graph.settings.setMockMode(false) }
        Host.shutDown()
    }

    /** The jobs of the script's first round: its eight claims issue job numbers 1 to 9. */
    private fun firstRound(all: List<MessageWithSync>) =
        all.filter { it.message.jobId.split('-')[2].toInt() <= 9 }

    @Test
    fun `every scenario ends as its name says and a redelivered job is sent once`() {
        val graph = Host.graph
        Host.run {
            graph.settings.setMockMode(true)
            graph.settings.setMessageDelayMs(0)
            graph.settings.setPollIntervalSec(5)
        }
        graph.controller.setForeground(true)
        assertNull(Host.run { graph.controller.start() })
        val repository = graph.mockEnvironment.repository

        // The condition holds only when all nine first-round jobs exist and none is still QUEUED
        // or SENDING. None may have a report waiting to sync, and an UNDELIVERED job must already
        // have both of its events.
        Host.eventually("the first round settled with every report synced", timeoutMs = 90_000) {
            val round = firstRound(repository.observeMessages().first())
            round.size == 9 && round.all {
                it.pendingSync == 0 && it.message.state != MessageState.QUEUED && it.message.state != MessageState.SENDING &&
                    (MockScenario.fromJobId(it.message.jobId) != MockScenario.UNDELIVERED || it.totalEvents == 2)
            }
        }
        // The controller is stopped before the round is read back. The checks below read through
        // the repository alone.
        graph.controller.stop()

        val round = firstRound(Host.run { repository.observeMessages().first() }).sortedBy { it.message.jobId }
        // Groups the messages by the scenario that MockScenario.fromJobId derives from each job
        // id. The next assertion requires every scenario to appear in the round.
        val byScenario = round.groupBy({ MockScenario.fromJobId(it.message.jobId) }, { it.message })
        assertEquals(MockScenario.entries.toSet(), byScenario.keys)
        // outcome lists a scenario's messages as state, error code and attempt count, in job id
        // order because round was sorted. statuses expects exactly one message for the scenario,
        // since single throws otherwise.
        fun outcome(scenario: MockScenario) = byScenario.getValue(scenario).map { Triple(it.state, it.errorCode, it.attemptCount) }
        fun statuses(scenario: MockScenario) = Host.run { repository.events(byScenario.getValue(scenario).single().jobId) }.map { it.status }

        // The first ok job was claimed again on the fifth claim: still one attempt, one submit.
        assertEquals(listOf(Triple(MessageState.DELIVERED, null, 1), Triple(MessageState.DELIVERED, null, 1)), outcome(MockScenario.OK))
        // Only the first OK job in job id order is checked for a single submit.
        assertEquals(1, byScenario.getValue(MockScenario.OK).first().submittedCount)
        assertEquals(listOf(Triple(MessageState.DELIVERED, null, 1)), outcome(MockScenario.URDU))
        assertEquals(listOf(Triple(MessageState.DELIVERED, null, 1)), outcome(MockScenario.MULTIPART))
        val parts = Host.run { repository.observeParts(byScenario.getValue(MockScenario.MULTIPART).single().jobId).first() }
        assertTrue(parts.size > 1 && parts.all { it.deliveryState == PartDeliveryState.DELIVERED })
        assertEquals(listOf(Triple(MessageState.FAILED, "NO_SERVICE", 1)), outcome(MockScenario.NO_SERVICE))
        assertEquals(listOf(Triple(MessageState.FAILED, "GENERIC_FAILURE", 1)), outcome(MockScenario.PARTIAL))
        val partial = Host.run { repository.observeAttempts(byScenario.getValue(MockScenario.PARTIAL).single().jobId).first() }
        // The PARTIAL job's only attempt is flagged partialSend, while the message itself ends
        // FAILED with GENERIC_FAILURE.
        assertTrue(partial.single().partialSend)
        assertEquals(listOf(Triple(MessageState.UNKNOWN, "CALLBACK_TIMEOUT", 1)), outcome(MockScenario.NO_CALLBACK))
        // An undelivered job stays SENT with DELIVERY_FAILED as its error. Its outbox holds sent
        // and then delivery_failed, the two events the wait required.
        assertEquals(listOf(Triple(MessageState.SENT, "DELIVERY_FAILED", 1)), outcome(MockScenario.UNDELIVERED))
        assertEquals(listOf("sent", "delivery_failed"), statuses(MockScenario.UNDELIVERED))
        // An INVALID job fails with an attempt count of 0, and its only report is failed.
        assertEquals(listOf(Triple(MessageState.FAILED, "INVALID_RECIPIENT", 0)), outcome(MockScenario.INVALID))
        assertEquals(listOf("failed"), statuses(MockScenario.INVALID))

        // Each job's reports follow its `sending` report (sequence 1) one by one, in order.
        for (message in round.map { it.message }) {
            val events = Host.run { repository.events(message.jobId) }.sortedBy { it.createdAt }
            // A job that was never attempted has no sending report, so its reports start at
            // sequence 1. An attempted job's reports start at 2. For example, a job with events
            // sent and delivered must show sequences [2, 3].
            val first = if (message.attemptCount == 0) 1 else 2
            // Passing the job id as the assertion message names the job whose sequences broke.
            assertEquals(message.jobId, (first until first + events.size).toList(), events.map { it.sequence })
        }
    }
}
