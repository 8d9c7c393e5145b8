/*
 * Drives the Dashboard's Start and Stop controls. Start must be refused with a message for a
 * missing server URL, then for a missing token. Mock mode must then let the controller start and
 * stop.
 */
package com.renlania.gateway.ui

import com.renlania.gateway.gateway.GatewayPhase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DashboardScreenTest : ScreenTest() {
    private val status get() = graph.controller.status.value

    @Test
    fun `Start is refused with the configuration problem, then starts and stops in mock mode`() {
        launch { setServer(""); setMockMode(false) }
        tap("Start")
        await("Enter the server base URL.")
        assertFalse(status.enabled)

        // With the URL now stored, the next Start must name the missing token instead.
        io { graph.settings.setServer("https://gw.example/") }
        tap("Start")
        await("Enter the API token in Settings.")
        assertFalse(status.enabled)

        io { graph.settings.setMockMode(true) }
        await("Mock mode")
        tap("Start")
        await("Stop")
        assertTrue(status.enabled)

        tap("Stop")
        await("Start")
        assertFalse(status.enabled)
        assertEquals(GatewayPhase.STOPPED, status.phase)
    }
}
