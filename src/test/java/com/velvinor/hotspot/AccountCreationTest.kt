/*
 * Drives sign-up, password reset, fingerprint sign-in and the app lock through the app's Compose
 * screens under Robolectric, with StandInApp configured with an OTP log file and a two-second
 * resend delay. Each test launches the app, then waits with settle until given texts show. It
 * types into set-text fields by their position on screen and taps clickable nodes by their text.
 * Codes are read back from the last line of the log, and results on the server side are checked
 * through app.call against its HTTP routes. AppSettings holds the lock state, so the After hook
 * switches the lock off between tests.
 */
package com.velvinor.hotspot

import android.app.KeyguardManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.velvinor.hotspot.security.AppSettings
import com.velvinor.hotspot.testing.StandInApp
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** Creating an account and getting back into it, from the launcher: codes, passwords, fingerprint, lock. */
@RunWith(RobolectricTestRunner::class)
class AccountCreationTest {
    /**
     * Each test instance gets its own temporary file, passed as OTP_LOG, so lastCode and the
     * length checks see only what this test's requests wrote; an empty file means no code was
     * sent.
     */
    private val otpLog = File.createTempFile("otp", ".log").apply { deleteOnExit() }

    /**
     * Order 0 puts StandInApp outside the compose rule, so it is set up before any screen and torn
     * down after; OTP_RESEND_SECONDS of 2 keeps the resend test's wait short.
     */
    @get:Rule(order = 0)
    val app = StandInApp(mapOf("OTP_LOG" to otpLog.path, "OTP_RESEND_SECONDS" to "2"))

    /**
     * An empty compose rule hosts no activity itself; every test starts the app through app.launch
     * or app.signIn, and the rule only finds and drives nodes.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Two tests switch the app lock on through AppSettings; turning it off after every test keeps
     * a later test from starting behind the lock.
     */
    @After
    fun lockOff() = AppSettings.updateAppLock(false)

    private fun shown(text: String) = app.shown(compose, text)
    private fun settle(condition: () -> Boolean) = app.settle(compose, condition)
    /**
     * index counts the set-text nodes in tree order, so on a form 0 is the first field; scrolling
     * first brings a field below the visible part into reach before typing.
     */
    private fun type(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performScrollTo().performTextInput(text)
    /**
     * Only the first node that both shows text and is clickable is tapped, which passes over
     * labels that repeat a button's words without acting.
     */
    private fun tap(text: String) {
        val node = compose.onAllNodes(hasText(text) and hasClickAction())[0]
        runCatching { node.performScrollTo() } // only inside a scrolling screen
        node.performClick()
    }

    /** The last code the stand-in sent (it writes "otp <phone> <purpose> <code>" lines to the log). */
    private fun lastCode() = otpLog.readLines().last().split(' ')[3]

    /**
     * Waits for the sign-in screen, known by its reset link, then follows link and waits until
     * button shows on the screen it opens.
     */
    private fun startAt(link: String, button: String) {
        app.launch()
        settle { shown("نسيت كلمة المرور؟") }
        tap(link)
        settle { shown(button) }
    }

    /**
     * Any mode other than "register" takes the reset link. It returns once the screen says the
     * code was sent and the log has at least one line, so lastCode can read it right after.
     */
    private fun requestCode(phone: String, mode: String) {
        startAt(if (mode == "register") "إنشاء حساب جديد" else "نسيت كلمة المرور؟", "إرسال رمز التحقق")
        type(0, phone)
        tap("إرسال رمز التحقق")
        settle { shown("الرمز مرسل إلى") && otpLog.length() > 0 }
    }

    /**
     * Signs in over HTTP rather than through a screen and returns the raw response body, which
     * tests search for fields or error codes.
     */
    private fun login(phone: String, password: String) =
        app.call("POST", "/auth/login", """{"phone":"$phone","password":"$password"}""")

    @Test
    fun aNewPhoneRegistersWithItsCodeAndLandsOnHome() {
        requestCode("775551234", "register")
        type(0, lastCode())
        tap("تحقق")
        settle { shown("إنشاء الحساب") }
        type(0, "سالم أحمد علي")
        type(1, "Salem@2025")
        type(2, "Salem@2025")
        tap("المحافظة")
        // Waits until the governorate list is open and the district option is absent, so the next
        // tap hits the governorate entry.
        settle { shown("كريتر").not() && shown("عدن") }
        tap("عدن")
        // The district picker is tapped only after loading ends and the choose-governorate hint is
        // gone, so it has options to show.
        settle { !shown("جارٍ التحميل") && !shown("اختر المحافظة أولاً") }
        tap("المديرية")
        settle { shown("كريتر") }
        tap("كريتر")
        tap("إنشاء الحساب")
        settle { shown("أهلاً سالم أحمد علي") }
        // The login response must name both chosen places, showing the server stored them with the
        // account.
        val signedIn = login("775551234", "Salem@2025")
        assertTrue(signedIn, "\"governorate_name\":\"عدن\"" in signedIn && "\"district_name\":\"كريتر\"" in signedIn)
    }

    @Test
    fun aWrongCodeShowsTheServersMessage() {
        requestCode("775551234", "register")
        // Picks whichever of two fixed codes differs from the one just sent, so the entry is wrong
        // even if the sent code is one of them.
        type(0, if (lastCode() == "000000") "111111" else "000000")
        tap("تحقق")
        settle { shown("رمز التحقق غير صحيح.") }
        assertFalse(shown("إنشاء الحساب"))
    }

    @Test
    fun theCodeIsSentAgainOnlyOnceResendAfterHasPassed() {
        requestCode("775551234", "register")
        val first = lastCode()
        // Right after the send, the countdown text shows in place of the resend button.
        assertTrue(shown("إعادة الإرسال بعد"))
        settle { shown("إعادة إرسال الرمز") }
        // Sleeps the whole two seconds of OTP_RESEND_SECONDS so the resend is not early.
        Thread.sleep(2_000)
        tap("إعادة إرسال الرمز")
        // Two log lines mean exactly one more send, and the countdown showing again means the
        // timer restarted.
        settle { otpLog.readLines().size == 2 && shown("إعادة الإرسال بعد") }
        // The new code replaces the first one.
        if (first != lastCode()) {
            // Only checked when the codes differ; an equal code would be accepted and prove
            // nothing about replacement.
            type(0, first)
            tap("تحقق")
            settle { shown("رمز التحقق غير صحيح.") }
        }
    }

    @Test
    fun anEmptyOrMalformedPhoneShowsTheFieldsRule() {
        startAt("إنشاء حساب جديد", "إرسال رمز التحقق")
        tap("إرسال رمز التحقق")
        settle { shown("أدخل رقم الهاتف.") }
        // Dismisses the first message before the short number is typed.
        tap("تم")
        type(0, "12345")
        tap("إرسال رمز التحقق")
        settle { shown("أدخل رقم يمني صحيح.") }
        // Both phone rules are enforced before any request, so no code reached the log.
        assertTrue(otpLog.length() == 0L)
    }

    @Test
    fun aResetPasswordSignsInAndTheOldOneNoLongerDoes() {
        requestCode("771234501", "reset")
        type(0, lastCode())
        tap("تحقق")
        settle { shown("حفظ كلمة المرور") }
        type(0, "Renewed@2025")
        type(1, "Renewed@2025")
        tap("حفظ كلمة المرور")
        settle { shown("تم تغيير كلمة المرور") && shown("نسيت كلمة المرور؟") }
        // Back on the sign-in screen, the new password goes into field 1.
        type(1, "Renewed@2025")
        tap("تسجيل الدخول")
        settle { shown("52005") }
        // The old password is now refused with the backend's invalid-credentials code.
        assertTrue("AUTH_INVALID_CREDENTIALS" in login("771234501", "Customer@2024"))
    }

    @Test
    fun theFingerprintSignsInWithThePasswordKeptAtTheLastSignIn() {
        // Signs in normally first so the password is kept for fingerprint use, then signs out
        // through the account menu and its confirmation.
        app.signIn(compose, "771234501", "Customer@2024")
        settle { shown("52005") }
        compose.onNodeWithContentDescription("حسابي").performClick()
        settle { shown("تسجيل الخروج") }
        compose.onAllNodesWithText("تسجيل الخروج")[0].performClick()
        settle { shown("إلغاء") }
        tap("خروج")
        settle { shown("البصمة مفعّلة لحساب") }
        // Clears any earlier prompt and reports the device as secure before the fingerprint button
        // is tapped; the shadow then completes the prompt successfully.
        deviceIsSecure()
        compose.onNodeWithContentDescription("الدخول بالبصمة").performScrollTo().performClick()
        settle { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        settle { shown("52005") }
    }

    @Test
    fun theAppLocksAfterTheSetTimeAwayAndOpensWithTheDevicesCheck() {
        app.signIn(compose, "771234501", "Customer@2024")
        settle { shown("52005") }
        AppSettings.updateAppLock(true)
        AppSettings.updateLockAfter(60)
        // With a 60-second limit, a zero-length absence must not lock.
        away(0)
        assertFalse(shown("التطبيق مقفل"))
        // A one-second limit and 1.1 seconds away: coming back shows the lock screen and hides
        // Home.
        AppSettings.updateLockAfter(1)
        away(1_100)
        settle { shown("التطبيق مقفل") }
        assertFalse(shown("52005"))
        deviceIsSecure()
        tap("فتح القفل")
        settle { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        settle { shown("52005") }
    }

    @Test
    fun aLockedStartWhoseSessionEndedLeavesTheLockForLogin() {
        app.signIn(compose, "771234501", "Customer@2024")
        settle { shown("52005") }
        AppSettings.updateAppLock(true)
        // Signing out everywhere from another client ends the app's session too.
        val token = Regex("\"access_token\":\"([^\"]+)\"").find(login("771234501", "Customer@2024"))!!.groupValues[1]
        // The token comes from a second login and ends every session on the server, including the
        // one the app holds.
        app.call("POST", "/auth/logout-all", "{}", token)
        app.launch()
        settle { shown("التطبيق مقفل") }
        // The lock shows first on relaunch, then gives way to the sign-in screen once the ended
        // session is noticed.
        settle { shown("نسيت كلمة المرور؟") }
        assertFalse(shown("التطبيق مقفل"))
    }

    /** Sends the app to the background for [millis] and brings it back. */
    private fun away(millis: Long) {
        // CREATED stops the activity as leaving the app would; the sleep is the time away, and
        // settle with a true condition lets the resumed screen settle once.
        app.scenario!!.moveToState(Lifecycle.State.CREATED)
        Thread.sleep(millis)
        app.scenario!!.moveToState(Lifecycle.State.RESUMED)
        settle { true }
    }

    private fun deviceIsSecure() {
        ShadowBiometricPrompt.reset()
        val keyguard = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(KeyguardManager::class.java)
        shadowOf(keyguard).setIsDeviceSecure(true)
    }
}

/** Codes that the stand-in takes by WhatsApp: the app shows the code and the message to send, and the code counts once it arrives. */
@RunWith(RobolectricTestRunner::class)
class WhatsAppCodeTest {
    /**
     * OTP_CHANNEL set to whatsapp changes the code screen to offer a message to send instead of a
     * code typed by the user.
     */
    @get:Rule(order = 0) val app = StandInApp(mapOf("OTP_CHANNEL" to "whatsapp"))
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun settle(condition: () -> Boolean) = app.settle(compose, condition)
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performScrollTo().performClick()

    @Test
    fun aCodeSentByWhatsAppLetsTheRegistrationGoOn() {
        app.launch()
        settle { app.shown(compose, "نسيت كلمة المرور؟") }
        tap("إنشاء حساب جديد")
        settle { app.shown(compose, "إرسال رمز التحقق") }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("775551234")
        tap("إرسال رمز التحقق")
        settle { app.shown(compose, "افتح واتساب وأرسل الرسالة") }
        tap("افتح واتساب وأرسل الرسالة")
        // The tap starts an activity; Robolectric records its intent, whose data is the link that
        // carries the ready-made message.
        val message = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity.data!!
        assertTrue("$message", message.toString().startsWith("https://wa.me/967780000000?text="))
        // The code is filled in; it doesn't count before the gateway reports the user's message.
        tap("تحقق")
        settle { app.shown(compose, "لم تصل رسالتك بعد.") }
        val text = message.getQueryParameter("text")!!
        // Posts that message text to the inbound route as if it came from the phone; matched:true
        // means the server paired it with the pending code, so the same tap now passes.
        assertTrue(app.call("POST", "/otp/inbound", """{"from":"775551234","text":"$text"}""").contains("\"matched\":true"))
        tap("تحقق")
        settle { app.shown(compose, "إنشاء الحساب") }
    }
}
