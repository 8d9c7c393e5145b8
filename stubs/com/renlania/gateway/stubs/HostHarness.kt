// The host harness behind tools/start.sh (not a test: no class here matches surefire's includes).
// Robolectric plays Android: GatewayApp comes from the manifest, androidx.startup's provider is set
// up, MainActivity is launched and resumed (the process comes to the foreground), with the device,
// radio, keystore and, in live mode, gateway-server stand-ins of this folder. It then does what a
// user would on the screens (mock: Mock mode on in Settings; live: the stand-in server's URL and
// token saved in Settings), presses Start on the Dashboard, keeps the main looper and the app's
// coroutines running for the given seconds, saves a PNG of each screen under target/host-run and
// prints the gateway status and each message's state.
//   java ... com.renlania.gateway.stubs.HostHarness <mock|live> <seconds> [sentResultCode]
package com.renlania.gateway.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.InitializationProvider
import com.renlania.gateway.GatewayApp
import com.renlania.gateway.ui.MainActivity
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

object HostHarness {
    @JvmStatic
    fun main(args: Array<String>) {
        val mode = args.getOrElse(0) { "mock" }
        require(mode == "mock" || mode == "live") { "mode is mock or live, not $mode" }
        System.setProperty("host.mode", mode)
        System.setProperty("host.seconds", args.getOrElse(1) { "30" })
        args.getOrNull(2)?.let { System.setProperty("host.sentCode", it) }
        val result = JUnitCore.runClasses(HostRun::class.java)
        result.failures.forEach { println("[host] FAILED: ${it.trace}") }
        println("[host] ${if (result.wasSuccessful()) "done" else "failed"} in ${result.runTime / 1000} s")
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [RadioStandIn::class], qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class HostRun {
    private val mode = System.getProperty("host.mode", "mock")
    private val seconds = System.getProperty("host.seconds", "30").toLong()
    private val out = File(System.getProperty("host.out", "target/host-run")).apply { mkdirs() }

    @Test
    fun run() {
        DeviceStandIn.install()
        System.getProperty("host.sentCode")?.let { RadioStandIn.sentResultCode = it.toInt() }
        val server = if (mode == "live") {
            ServerTls.install()
            GatewayServerStandIn.start(File(System.getProperty("host.jobs", "stubs/jobs.json")))
        } else null
        val graph = (RuntimeEnvironment.getApplication() as GatewayApp).graph

        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.renlania.gateway.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = Screen(activity)
        pump(1_500)

        ui.click("Settings")
        ui.waitFor("Server URL")
        if (server == null) {
            ui.toggleSwitch()
        } else {
            ui.type("Server URL", server.url)
            pump(300)
            ui.click("Save URL")
            pump(1_000)
            ui.type("Device token", server.token)
            pump(300)
            ui.click("Save token")
        }
        pump(1_500)
        ui.click("Dashboard")
        ui.waitFor("Start")
        ui.click("Start")
        log("started in $mode mode, running for $seconds s")
        pump(seconds * 1_000)

        ui.screenshot("dashboard")
        for (screen in listOf("History", "Settings")) {
            ui.click(screen)
            pump(2_000)
            // Mock mode's setting (the Development card) sits at the bottom of Settings.
            if (screen == "Settings" && server == null) ui.scrollDown()
            ui.screenshot(screen.lowercase())
        }

        log("gateway status: ${graph.controller.status.value}")
        val messages = await { graph.currentEnvironment.value.repository.observeMessages().first() }
        log("${messages.size} message(s) in the ${if (graph.currentEnvironment.value.mock) "mock" else "live"} database:")
        messages.forEach {
            val m = it.message
            log("  ${m.jobId} to ${m.recipient}: ${m.state}" +
                (m.errorCode?.let { code -> " ($code: ${m.errorMessage})" } ?: "") +
                ", attempts ${m.attemptCount}, sync pending ${it.pendingSync}/${it.totalEvents}")
        }
        if (server != null) {
            log("server received ${server.updates.size} status update(s):")
            server.updates.forEach { log("  ${it.jobId} #${it.sequence} ${it.status}${if (it.accepted) "" else " (rejected)"}") }
            log("radio: ${RadioStandIn.submissions.size} submission(s)")
            server.stop()
        }
    }

    /** Runs the main looper (and with it Compose and the receivers) for [ms] of real time. */
    private fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    /** Runs a suspend call off the main thread while the main looper keeps running. */
    private fun <T> await(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        val end = System.currentTimeMillis() + 15_000
        while (!job.isCompleted && System.currentTimeMillis() < end) pump(100)
        return runBlocking { job.await() }
    }

    private fun log(line: String) = println("[host] $line")

    /** What a user does on the screens, through Compose semantics (as accessibility would). */
    private inner class Screen(private val activity: Activity) {
        private fun root(): ViewRootForTest = findRoot(activity.window.decorView)
            ?: error("no Compose view in MainActivity")

        private fun findRoot(view: View): ViewRootForTest? = when (view) {
            is ViewRootForTest -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRoot(view.getChildAt(it)) }
            else -> null
        }

        private fun nodes(): List<SemanticsNode> {
            val all = mutableListOf<SemanticsNode>()
            fun walk(node: SemanticsNode) { all += node; node.children.forEach(::walk) }
            walk(root().semanticsOwner.unmergedRootSemanticsNode)
            return all
        }

        private fun SemanticsNode.shows(text: String) =
            config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true

        /** The node showing [text], or the nearest ancestor, that has [key]. */
        private fun <T> withAction(text: String, pick: (SemanticsNode) -> T?): T =
            nodes().filter { it.shows(text) }.firstNotNullOfOrNull { node ->
                generateSequence(node) { it.parent }.firstNotNullOfOrNull(pick)
            } ?: error("nothing to act on labelled \"$text\"")

        fun waitFor(text: String, timeoutMs: Long = 15_000) {
            val end = System.currentTimeMillis() + timeoutMs
            while (nodes().none { it.shows(text) }) {
                check(System.currentTimeMillis() < end) { "\"$text\" never appeared" }
                pump(200)
            }
        }

        fun click(text: String) {
            withAction(text) { it.config.getOrNull(SemanticsActions.OnClick)?.action }.invoke()
            log("pressed \"$text\"")
            pump(500)
        }

        fun type(label: String, text: String) {
            withAction(label) { it.config.getOrNull(SemanticsActions.SetText)?.action }.invoke(AnnotatedString(text))
            log("typed into \"$label\"")
        }

        fun toggleSwitch() {
            val node = nodes().first { it.config.getOrNull(SemanticsProperties.Role) == Role.Switch }
            node.config.getOrNull(SemanticsActions.OnClick)!!.action!!.invoke()
            log("switched Mock mode")
        }

        fun scrollDown() {
            nodes().first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                .config[SemanticsActions.ScrollBy].action!!.invoke(0f, 10_000f)
            pump(1_000)
        }

        fun screenshot(name: String) {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File(out, "$mode-$name.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            log("saved ${file.path}")
        }
    }
}
