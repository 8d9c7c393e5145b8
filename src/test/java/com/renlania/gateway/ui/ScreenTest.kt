package com.renlania.gateway.ui

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renlania.gateway.AppGraph
import com.renlania.gateway.GatewayApp
import com.renlania.gateway.settings.SettingsStore
import com.renlania.gateway.stubs.DeviceStandIn
import com.renlania.gateway.stubs.RadioStandIn
import com.renlania.gateway.stubs.ServerTls
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/**
 * MainActivity on the app's own graph (the GatewayApp Robolectric builds from the manifest), with
 * the device stand-ins installed. Each test states every setting it relies on, because the
 * settings DataStore outlives a test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [RadioStandIn::class], qualifiers = "w411dp-h891dp-xhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
abstract class ScreenTest {
    /**
     * An empty rule starts no activity; launch opens one only after the settings are written.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val app: GatewayApp get() = ApplicationProvider.getApplicationContext()
    protected val graph: AppGraph get() = app.graph
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun installDevice() {
        // AndroidViewModelFactory keeps the first Application it saw in a static field; a real
        // process has one Application, but Robolectric builds a new one for every test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        DeviceStandIn.install(app)
        ServerTls.install()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.renlania.gateway.androidx-startup")
    }

    @After
    fun closeApp() {
        // The activity is closed first, then this test's graph is shut down as Host.shutDown does
        // it.
        scenario?.close()
        graph.controller.stop()
        graph.appScope.cancel()
    }

    /** Writes the defaults, then [configure]'s settings, and opens the app. */
    protected fun launch(configure: suspend SettingsStore.() -> Unit = {}) {
        // Every default is written on each launch, because values left by an earlier test would
        // otherwise leak in.
        io {
            graph.settings.run {
                setServer("")
                setToken("")
                setSim(-1, null)
                setPollIntervalSec(20)
                setMessageDelayMs(2_000)
                setMockMode(false)
                configure()
            }
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits for the tab bar, which shows the activity is up.
        await(hasText("Dashboard") and isTab)
    }

    /** Runs a suspend call of the app (DataStore, Room) off the main thread and waits for it. */
    protected fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Waits, running the main looper, until [condition] holds. */
    protected fun until(condition: () -> Boolean) =
        compose.waitUntil(TIMEOUT) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    protected fun await(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // fetchSemanticsNodes on all matching nodes does not throw while none exist. onNode then
        // needs exactly one match, or the caller fails.
        until { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(matcher)
    }

    protected fun await(text: String) = await(hasText(text))

    protected fun gone(text: String) = until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    protected fun openTab(label: String) {
        compose.onNode(hasText(label) and isTab).performClick()
        compose.waitForIdle()
    }

    /** Presses the control labelled [text] on a scrolling screen. */
    protected fun tap(text: String) {
        // Scrolled into view first, because the control may lie below the visible part of the
        // screen.
        await(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    protected fun enter(field: String, value: String) {
        // Replaces the whole field text instead of appending to it.
        compose.onNodeWithText(field).performScrollTo().performTextReplacement(value)
        compose.waitForIdle()
    }

    /**
     * Separates a tab label from a screen title with the same text.
     */
    protected val isTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    private companion object {
        // Each wait fails after 10 s.
        const val TIMEOUT = 10_000L
    }
}
