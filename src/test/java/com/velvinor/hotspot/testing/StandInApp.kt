package com.velvinor.hotspot.testing

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.velvinor.hotspot.MainActivity
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The app as a person meets it: `stubs/backend.js` (the backend stand-in, run with node on a free port of
 * this machine, freshly seeded for each test) with the API base pointed at it, and MainActivity opened
 * from the launcher. Use it as a rule before the compose rule:
 *
 *     @get:Rule(order = 0) val app = StandInApp()
 *     @get:Rule(order = 1) val compose = createEmptyComposeRule()
 *     ... app.signIn(compose, "771234501", "Customer@2024")
 */
class StandInApp(private val env: Map<String, String> = emptyMap()) : ExternalResource() {
    private var backend: Process? = null
    var port = 0
        private set
    var scenario: ActivityScenario<MainActivity>? = null
        private set

    /** The stand-in's API base, e.g. for a test that reads its state the way the app does. */
    val apiBase get() = "http://127.0.0.1:$port/api/v1/"

    override fun before() {
        FakeAndroidKeyStore.install()
        startBackend()
        System.setProperty("velvinor.api.base", apiBase)
    }

    override fun after() {
        scenario?.close()
        System.clearProperty("velvinor.api.base")
        stopBackend()
    }

    /** Starts (or, after [stopBackend], starts again) the stand-in on the same port, freshly seeded. */
    fun startBackend() {
        if (port == 0) port = ServerSocket(0).use { it.localPort }
        val script = generateSequence(File("").absoluteFile) { it.parentFile }
            .map { File(it, "stubs/backend.js") }.first { it.isFile }
        backend = ProcessBuilder("node", script.path, "--port", "$port")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .apply { environment().putAll(env) }.start()
        repeat(1200) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(25)
        }
        error("the backend stand-in did not start on port $port")
    }

    fun stopBackend() {
        backend?.run { destroy(); waitFor() }
        backend = null
    }

    /** Opens the app from the launcher, as a fresh activity with its own AppContainer. */
    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Lets time pass on the main looper until [condition] holds (the answers are real HTTP). */
    fun settle(compose: ComposeTestRule, condition: () -> Boolean) {
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.waitForIdle()
            if (condition()) return
            Thread.sleep(50)
        }
        val texts = compose.onAllNodes(SemanticsMatcher("text") { SemanticsProperties.Text in it.config })
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
        error("the screen did not settle; it shows: $texts")
    }

    fun shown(compose: ComposeTestRule, text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Launches the app, waits for Login and signs in with [phone] and [password]. */
    fun signIn(compose: ComposeTestRule, phone: String, password: String) {
        launch()
        settle(compose) { shown(compose, "نسيت كلمة المرور؟") }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(password)
        compose.onAllNodes(hasText("تسجيل الدخول") and hasClickAction())[0].performScrollTo().performClick()
    }

    /** A JSON request to the stand-in, as another client would send it (e.g. an admin's approval). */
    fun call(method: String, path: String, body: String? = null, token: String? = null, headers: Map<String, String> = emptyMap()): String {
        val http = URL(apiBase + path.removePrefix("/")).openConnection() as java.net.HttpURLConnection
        http.requestMethod = method
        http.setRequestProperty("Content-Type", "application/json")
        token?.let { http.setRequestProperty("Authorization", "Bearer $it") }
        headers.forEach(http::setRequestProperty)
        if (body != null) {
            http.doOutput = true
            http.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (http.responseCode < 400) http.inputStream else http.errorStream
        return stream.bufferedReader().use { it.readText() }
    }

    /** Opens the app with [intent] (e.g. a share from another app), as a fresh activity. */
    fun launch(intent: android.content.Intent) {
        scenario?.close()
        scenario = ActivityScenario.launch(intent)
    }
}
