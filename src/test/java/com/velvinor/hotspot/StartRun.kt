package com.velvinor.hotspot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import com.velvinor.hotspot.testing.FakeAndroidKeyStore
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * What README's start command runs (`build-tools/start.sh`; surefire's name patterns leave it out of
 * `mvn test`): MainActivity in Robolectric, its host here, with the API base that the command points at
 * the backend stand-in. It prints the texts of the screen the app settles on and, when the system
 * property `start.screenshot` names a file, saves the screen there as a PNG (this needs Robolectric's
 * NATIVE graphics, which loads on x86_64 only).
 */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        FakeAndroidKeyStore.install() // Robolectric has no AndroidKeyStore for the session store
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val began = System.currentTimeMillis()
        var texts = emptyList<String>()
        var unchanged = 0
        while ((unchanged < 10 || System.currentTimeMillis() - began < 4_000) && System.currentTimeMillis() - began < 60_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.waitForIdle()
            val now = screenTexts()
            if (now == texts) unchanged++ else { texts = now; unchanged = 0 }
            Thread.sleep(50)
        }
        println("── The screen shows ──")
        texts.forEach(::println)

        val png = System.getProperty("start.screenshot") ?: return
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(png).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("── Screenshot: $png ──")
    }

    /** Every text and field content on the screen, in the order the semantics tree holds them. */
    private fun screenTexts(): List<String> = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        fun walk(node: SemanticsNode): List<String> =
            listOfNotNull(
                node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
                node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" },
            ) + node.children.flatMap(::walk)
        walk(root)
    }
}
