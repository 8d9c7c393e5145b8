package com.renlania.gateway.gateway

import android.Manifest
import android.net.ConnectivityManager
import com.renlania.gateway.data.db.MessageState
import com.renlania.gateway.stubs.DeviceStandIn
import com.renlania.gateway.stubs.GatewayServerStandIn
import com.renlania.gateway.stubs.RadioStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

/** The live gateway as AppGraph joins it, against the stand-in server, radio and device. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RadioStandIn::class])
class GatewayControllerTest {
    private val graph = Host.graph
    private val controller = graph.controller
    private val repository get() = graph.realEnvironment.repository
    /**
     * Kept in a field so tearDown can stop the server even when an assertion fails mid-test.
     */
    private var server: GatewayServerStandIn? = null

    @After
    fun tearDown() {
        // The settings DataStore outlives this test's app: leave no server configured for later tests.
        Host.run { graph.settings.setServer(""); graph.settings.setToken("") }
        Host.shutDown()
        server?.stop()
    }

    private fun startLive(vararg jobs: GatewayServerStandIn.Job): GatewayServerStandIn {
        DeviceStandIn.install()
        val server = GatewayServerStandIn.start(jobs.toList()).also { server = it }
        Host.run {
            graph.settings.setMockMode(false)
            graph.settings.setServer(server.url)
            graph.settings.setToken(server.token)
            graph.settings.setSim(-1, null)
            // No delay between messages, so sends are not held back. The 5 s poll interval is what
            // the offline test races against.
            graph.settings.setMessageDelayMs(0)
            graph.settings.setPollIntervalSec(5)
        }
        controller.setForeground(true)
        // A null result from start means it went ahead with nothing reported back.
        assertNull(Host.run { controller.start() })
        // Waits for the first claim to mark the connection CONNECTED before returning.
        Host.eventually("the first claim") { controller.status.value.connection == ConnectionState.CONNECTED }
        return server
    }

    @Test
    fun `a claimed job is reported sending, sent through the radio and reported sent then delivered`() {
        val server = startLive(GatewayServerStandIn.Job("live-1", "+1 (555) 010-0001", "Your code is 481516."))

        // Waiting for pendingSync to reach 0 as well ensures all three reports reached the server
        // before the next assertion.
        Host.eventually("live-1 delivered with every report synced") {
            repository.message("live-1")?.let { it.message.state == MessageState.DELIVERED && it.pendingSync == 0 } == true
        }
        // Each job's reports are numbered from 1 in the order they were made.
        assertEquals(
            listOf("sending" to 1, "sent" to 2, "delivered" to 3),
            server.updatesFor("live-1").map { it.status to it.sequence },
        )
        // The radio received the recipient with spaces and punctuation removed, and the text as a
        // single part.
        assertEquals(listOf(RadioStandIn.Submission("+15550100001", listOf("Your code is 481516."))), RadioStandIn.submissions)
        val message = Host.run { repository.message("live-1") }!!.message
        assertEquals(1 to 1, message.attemptCount to message.submittedCount)
    }

    @Test
    fun `the loop waits while offline and fetches again as soon as the network returns`() {
        startLive()
        // Non-null once the first claim has succeeded in startLive.
        val firstFetch = controller.status.value.lastFetchAt!!
        val connectivity = shadowOf(Host.app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(7)

        // Every registered network callback is told the network is lost, as the system would do.
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        Host.eventually("the offline phase") {
            controller.status.value.let { it.phase == GatewayPhase.OFFLINE && it.connection == ConnectionState.OFFLINE }
        }

        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        // Well before the 5 s poll interval would bring the next fetch.
        Host.eventually("a fetch after reconnecting", timeoutMs = 3_000) {
            controller.status.value.let { it.connection == ConnectionState.CONNECTED && it.lastFetchAt!! > firstFetch }
        }
        // After the reconnect fetch, the loop settles back to waiting.
        Host.eventually("the waiting phase") { controller.status.value.phase == GatewayPhase.WAITING }
    }

    @Test
    fun `a blocker met with jobs queued stops the gateway before anything is reported or sent`() {
        val server = startLive()
        // The permission is denied only after start, so the blocker is met only once queued work
        // exists.
        shadowOf(Host.app).denyPermissions(Manifest.permission.SEND_SMS)
        // The job is put straight into the repository, bypassing the server, and wake makes the
        // loop look at it now.
        Host.run { repository.ingest(listOf(job("held-1"))) }
        controller.wake()

        Host.eventually("the halt") { !controller.status.value.enabled }
        val status = controller.status.value
        assertEquals(GatewayPhase.STOPPED, status.phase)
        assertEquals("SMS permission is not granted. Allow it to send messages.", status.lastError)
        // The job stays QUEUED: no `sending` report went to the server and nothing reached the
        // radio.
        assertEquals(MessageState.QUEUED, Host.run { repository.message("held-1") }!!.message.state)
        assertTrue(RadioStandIn.submissions.isEmpty() && server.updates.isEmpty())
    }
}
