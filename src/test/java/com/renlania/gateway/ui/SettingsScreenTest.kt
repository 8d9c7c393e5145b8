package com.renlania.gateway.ui

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.renlania.gateway.settings.DataStoreSettingsStore
import com.renlania.gateway.settings.gatewayDataStore
import com.renlania.gateway.stubs.GatewayServerStandIn
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class SettingsScreenTest : ScreenTest() {
    /**
     * Reads a fresh snapshot off the main thread on each call, so it sees values stored by a
     * screen action.
     */
    private fun settings() = io { graph.settings.current() }

    @Test
    fun `saves a valid server URL and shows why an invalid one is refused`() {
        launch { setServer("") }
        openTab("Settings")

        enter("Server URL", "http://gw.example")
        tap("Save URL")
        await("Only HTTPS servers are allowed. Use an https:// URL.")
        // A refused URL leaves the stored base URL empty, as launch set it.
        assertEquals("", settings().baseUrl)

        enter("Server URL", "https://gw.example/api/")
        tap("Save URL")
        await("Saved.")
        // The earlier refusal message must disappear once a valid URL is saved.
        gone("Only HTTPS servers are allowed. Use an https:// URL.")
        assertEquals("https://gw.example/api/", settings().baseUrl)
    }

    @Test
    fun `stores the token encrypted and removes it`() {
        val plain = "secret-token-4711"
        launch { setServer("https://gw.example/") }
        openTab("Settings")

        enter("Device token", plain)
        tap("Save token")
        await("Remove token")
        assertEquals(plain, io { graph.settings.token() })
        // The raw DataStore entry under TOKEN must exist yet not contain the token text. The next
        // check extends that to every stored value.
        val stored = io { app.gatewayDataStore.data.first()[DataStoreSettingsStore.TOKEN] }
        assertNotNull(stored)
        assertFalse(stored!!.contains(plain))
        assertFalse(io { app.gatewayDataStore.data.first() }.asMap().values.any { "$it".contains(plain) })

        tap("Remove token")
        gone("Remove token")
        assertNull(io { graph.settings.token() })
        // After removal, tokenConfigured must be false as well as token() returning null.
        assertFalse(settings().tokenConfigured)
    }

    @Test
    fun `tests the connection against the server, which refuses a wrong token`() {
        // Started with an empty list and stopped in finally even when an assertion fails, so the
        // server does not outlive the test.
        val server = GatewayServerStandIn.start(emptyList())
        try {
            launch()
            openTab("Settings")
            enter("Server URL", server.url)
            enter("Device token", "wrong-token")
            tap("Test connection")
            await("The server rejected the API token (HTTP 401).")

            enter("Device token", server.token)
            tap("Test connection")
            await("Connected. The server accepted the API token.")
            // A successful connection test also leaves the entered URL stored as the base URL.
            assertEquals(server.url, settings().baseUrl)
        } finally {
            server.stop()
        }
    }

    @Test
    fun `chooses the sending SIM and warns of a stored SIM that is gone`() {
        val stale = "The previously selected SIM (SIM 2 · Old) is no longer available. Choose another one."
        // Subscription 7 is not among the SIMs offered, so the stored label must appear in the
        // stale-SIM warning.
        launch { setSim(7, "SIM 2 · Old") }
        openTab("Settings")
        await(stale)

        tap("SIM 1 · Stand-in SIM")
        // Choosing the listed SIM stores subscription 1 with its label. Default SMS SIM stores -1
        // and no label.
        until { settings().subscriptionId == 1 }
        assertEquals("SIM 1 · Stand-in SIM", settings().simLabel)
        gone(stale)

        tap("Default SMS SIM")
        until { settings().subscriptionId == -1 }
        assertNull(settings().simLabel)
    }

    @Test
    fun `clamps the poll interval and the delay between messages`() {
        launch { setPollIntervalSec(20); setMessageDelayMs(2_000) }
        openTab("Settings")

        enter("Poll interval (seconds)", "7200")
        // 7200 seconds is clamped to 3600, and a delay of 99999 seconds to 60000 ms, after which
        // the field shows 60.
        until { settings().pollIntervalSec == 3600 }
        enter("Delay between messages (seconds)", "99999")
        until { settings().messageDelayMs == 60_000L }
        compose.onNodeWithText("Delay between messages (seconds)").assertTextContains("60")
        enter("Delay between messages (seconds)", "1.5")
        // The delay field accepts fractional seconds: 1.5 becomes 1500 ms.
        until { settings().messageDelayMs == 1_500L }

        // The store clamps values written directly as well: an interval of 2 seconds rises to 5,
        // and a delay of -1 ms rises to 0.
        io { graph.settings.setPollIntervalSec(2); graph.settings.setMessageDelayMs(-1) }
        assertEquals(5, settings().pollIntervalSec)
        assertEquals(0L, settings().messageDelayMs)
    }

    @Test
    fun `switching mock mode stops a running gateway`() {
        launch { setMockMode(true) }
        assertNull(io { graph.controller.start() })
        openTab("Settings")
        await("Changing this stops the gateway")
        // onNode requires a single toggleable node, the mock mode switch, which launch left on.
        // Clicking it must both turn mock mode off and stop the controller.
        compose.onNode(isToggleable()).performScrollTo().assertIsOn().performClick()

        until { !graph.controller.status.value.enabled && !settings().mockMode }
        compose.onNode(isToggleable()).assertIsOff()
        gone("Changing this stops the gateway")
    }
}
