/*
 * Exercises the admin console's two-factor gate and the network actions on its home page under
 * Robolectric, with StandInApp as the backend and a 400×880 dp screen set by @Config. tap scrolls
 * to a clickable node before clicking it, and press clicks without scrolling, for dialogs and the
 * bottom bar. The deletion test also plays the system file picker: it registers an in-memory
 * output stream for a content URI, then answers the activity's pending picker with that URI so the
 * exported text can be read back.
 */
package com.velvinor.hotspot.admin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.velvinor.hotspot.testing.StandInApp
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The platform admin's console from MainActivity, as the seeded admin, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h880dp")
class PlatformAdminTest {
    @get:Rule(order = 0)
    val app = StandInApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun tap(text: String, index: Int = 0) {
        compose.onAllNodes(hasText(text) and hasClickAction())[index].performScrollTo().performClick()
    }

    /** A button outside any scrolling list (a dialog's, the bottom bar's). */
    private fun press(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
    }

    @Test
    fun twoFactorGateRefusesAWrongCodeAndOpensTheConsoleWithTheAuthenticatorsCode() {
        app.openAdminGate(compose)
        val code = totp(gateKey(compose))
        // Adding 500000 modulo 1000000 and padding to six digits gives a well-formed code that
        // always differs from the right one: 123456 becomes 623456, and 654321 becomes 154321.
        typeGateCode(compose, ((code.toInt() + 500_000) % 1_000_000).toString().padStart(6, '0'))
        app.settle(compose) { app.shown(compose, "رمز التحقق غير صحيح.") }
        // The gate is still shown: the console's attention heading must not have appeared after
        // the wrong code.
        assertFalse(app.shown(compose, "يحتاج انتباهك"))
        typeGateCode(compose, code)
        // Once the right code opens the console, both seeded networks count as working.
        app.settle(compose) { app.shown(compose, "يحتاج انتباهك") && app.shown(compose, "الشبكات العاملة: 2 من 2") }
    }

    @Test
    fun aSuspendedNetworkShowsSuspended() {
        app.openAdminConsole(compose)
        // tap takes the first suspend button, so the first network in the list is the one
        // suspended.
        tap("إيقاف")
        app.settle(compose) { app.shown(compose, "موقوفة") }
        assertTrue(app.shown(compose, "إعادة تشغيل"))
    }

    @Test
    fun aNetworkIsDeletedOnceItsCardsWereExported() {
        app.openAdminConsole(compose)
        app.settle(compose) { app.shown(compose, "شبكة سما") }
        // Index 1 takes the second delete button. The dialog that opens counts 3 unsold cards,
        // which block deletion until they are exported.
        tap("حذف", 1)
        app.settle(compose) { app.shown(compose, "3 كرت غير مباع") }
        // The dialog's only text field takes the network's identifier as confirmation.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("sama-net")
        tap("حذف نهائي ودائم")
        // The first attempt is refused with a request to export the network's cards first.
        app.settle(compose) { app.shown(compose, "صدّر كروت الشبكة قبل حذفها.") }
        press("تم")
        tap("تصدير الكروت الآن")
        app.settle(compose) { app.shown(compose, "تصدير 3 كرت") }
        press("ملف نصي")
        val file = java.io.ByteArrayOutputStream()
        val saved = Uri.parse("content://com.velvinor.test/cards.txt")
        // The stream is registered before the picker result is delivered, so the content resolver
        // writes the export into memory.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver).registerOutputStream(saved, file)
        app.scenario!!.onActivity {
            // nextStartedActivityForResult is the picker that the text-file choice started;
            // answering it with RESULT_OK and the URI plays the user choosing a file.
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(saved))
        }
        app.settle(compose) { app.shown(compose, "تم تصدير 3 كرت.") }
        // The exported text must contain a card number, which shows the file was actually written
        // and not only announced.
        assertTrue(file.toString().contains("63001"))
        // With the cards exported, the same delete button now succeeds.
        tap("حذف نهائي ودائم")
        app.settle(compose) { app.shown(compose, "حُذفت شبكة سما.") }
        // Once the network is gone, the identifier typed in the dialog no longer shows anywhere.
        assertFalse(app.shown(compose, "sama-net"))
    }
}
