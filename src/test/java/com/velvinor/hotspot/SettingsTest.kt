/*
 * SettingsTest drives MainActivity's account and settings pages through the UI and checks most
 * results both on screen and through direct backend calls made with app.call and tokens from
 * login. AppSettings lives for the whole process, so its cached prefs are dropped before each
 * test, and the text scale and hidden balance are set back after. AppUpdateTest works AppUpdater
 * without the UI. It pumps the main looper itself, plays the system download service through
 * Robolectric shadows, and resets AppUpdater's process-wide state after each test.
 */
package com.velvinor.hotspot

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.velvinor.hotspot.admin.AdminTopupAlertService
import com.velvinor.hotspot.admin.TopupAlertSettings
import com.velvinor.hotspot.security.AppSettings
import com.velvinor.hotspot.testing.StandInApp
import com.velvinor.hotspot.ui.screens.settings.guardPayment
import com.velvinor.hotspot.ui.screens.settings.updateRowSubtitle
import com.velvinor.hotspot.update.AppUpdater
import com.velvinor.hotspot.update.UpdateState
import java.io.File
import java.net.URL
import java.security.KeyPairGenerator
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

/** Settings and security, from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val app = StandInApp()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun settle(condition: () -> Boolean) = app.settle(compose, condition)
    private fun shown(text: String) = app.shown(compose, text)
    private fun tap(text: String) {
        val node = compose.onAllNodes(hasText(text) and hasClickAction())[0]
        // A node outside a scrollable container may fail to scroll; runCatching drops that failure
        // so the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Runs before every test, so no cached value from an earlier test carries over.
     */
    @Before
    fun freshSettings() = forgetSettingsFile()

    /**
     * AppSettings keeps its values across tests in the same process, so without these resets a
     * larger text or a hidden balance would leak into the next test.
     */
    @After
    fun plainText() = AppSettings.updateTextScale(1.0f)

    @After
    fun balanceShown() = AppSettings.updateHideBalance(false)

    /** AppSettings reads its file once per process; this makes the next start read this test's file. */
    private fun forgetSettingsFile() {
        // Reflection nulls the private prefs field on the AppSettings object; getDeclaredField
        // throws if that field is renamed, which fails every test here.
        AppSettings::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(AppSettings, null)
    }

    private fun openAccount() {
        // The text 52005 is awaited as the sign that sign-in finished, before the bottom bar is
        // used.
        settle { shown("52005") }
        compose.onNodeWithContentDescription("حسابي").performClick()
        settle { shown("بياناتي") }
    }

    private fun openSettingsPage(title: String) {
        app.signIn(compose, "771234501", "Customer@2024")
        openAccount()
        tap("الإعدادات")
        settle { shown("ابحث في الإعدادات") }
        tap(title)
    }

    /**
     * Returns the raw response body; a different deviceName gives the backend a second session of
     * the same customer.
     */
    private fun login(password: String, deviceName: String = "جوال آخر") =
        app.call("POST", "/auth/login", """{"phone":"771234501","password":"$password","device_name":"$deviceName"}""")

    @Test
    fun anEditedNameIsShownAfterReopening() {
        app.signIn(compose, "771234501", "Customer@2024")
        openAccount()
        settle { shown("علي محمد الصبري") }
        tap("تعديل")
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("علي أحمد")
        tap("حفظ")
        settle { shown("تم حفظ بياناتك.") }
        // app.launch starts the app again, so the new name has to come back after a restart, not
        // from screen state.
        app.launch()
        openAccount()
        settle { shown("علي أحمد") }
    }

    @Test
    fun aChangedPasswordSignsInAndTheOldOneFails() {
        openSettingsPage("كلمة المرور")
        settle { shown("كلمة المرور الحالية") }
        // Fills the first three editable fields in order, with the new password given twice.
        listOf("Customer@2024", "Nour@2025x", "Nour@2025x").forEachIndexed { i, text ->
            compose.onAllNodes(hasSetTextAction())[i].performTextInput(text)
        }
        tap("تغيير كلمة المرور")
        settle { shown("تم تغيير كلمة المرور") }
        // The old password must now be refused with the invalid-credentials code, and the new one
        // accepted.
        assertTrue(login("Customer@2024").contains("AUTH_INVALID_CREDENTIALS"))
        assertTrue(login("Nour@2025x").contains("\"success\":true"))
    }

    @Test
    fun aWrongCurrentPasswordKeepsThePasswordAndSaysSo() {
        openSettingsPage("كلمة المرور")
        settle { shown("كلمة المرور الحالية") }
        listOf("Wrong@2024", "Nour@2025x", "Nour@2025x").forEachIndexed { i, text ->
            compose.onAllNodes(hasSetTextAction())[i].performTextInput(text)
        }
        tap("تغيير كلمة المرور")
        settle { shown("كلمة المرور الحالية غير صحيحة.") }
        // The failed change must leave the original password working.
        assertTrue(login("Customer@2024").contains("\"success\":true"))
    }

    /**
     * Taps each digit of [pin] through the first clickable node showing that digit.
     */
    private fun pad(pin: String) = pin.forEach { d -> compose.onAllNodes(hasText("$d") and hasClickAction())[0].performClick() }

    /** The pad's keys pressed through their click action, for a pad that opens as another dialog closes. */
    private fun padKeys(pin: String) = pin.forEach { d ->
        compose.onAllNodes(hasText("$d") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun aPinSetIsThenRequiredAndAWrongPinRefused() {
        openSettingsPage("الأمان والخصوصية")
        settle { shown("إنشاء رمز شخصي") }
        // Creating a PIN asks for the account password first, then the new PIN twice.
        tap("إنشاء رمز شخصي")
        settle { shown("كلمة مرور الحساب") }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Customer@2024")
        tap("متابعة")
        settle { shown("اختر رمز جديد") }
        pad("1357")
        settle { shown("أكّد الرمز") }
        pad("1357")
        settle { shown("تم إنشاء رمزك الشخصي") }
        tap("تم")
        settle { shown("تغيير الرمز الشخصي") }

        var paid = 0
        // guardPayment is called directly on the activity; paid counts how often it lets the
        // payment through.
        app.scenario!!.onActivity { guardPayment(it, {}, detail = "شراء كرت") { paid++ } }
        settle { shown("شراء كرت") }
        pad("2468")
        settle { shown("الرمز الشخصي غير صحيح.") }
        // A wrong PIN must not run the payment.
        assertEquals(0, paid)
        pad("1357")
        // The right PIN runs it exactly once.
        settle { paid == 1 }
    }

    @Test
    fun aForgottenPinIsResetWithTheOtpSentByWhatsApp() {
        // The PIN is set through the API before the UI opens, so the page starts with a PIN in
        // place.
        val token = JsonParser.parseString(login("Customer@2024")).asJsonObject["data"].asJsonObject["access_token"].asString
        app.call("POST", "/auth/pin/set", """{"password":"Customer@2024","pin":"1357"}""", token)
        openSettingsPage("الأمان والخصوصية")
        settle { shown("نسيت الرمز الشخصي") }
        tap("نسيت الرمز الشخصي")
        settle { shown("تغيير الرمز") }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Customer@2024")
        tap("متابعة")
        // Once this shows, the code is taken from all node texts as the first one that is exactly
        // six digits; first throws if none is shown.
        settle { shown("ننتظر رسالتك") }
        // The user sends the prefilled message with the code shown; the WhatsApp gateway reports it.
        val code = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
            .map { it.text }.first { Regex("\\d{6}").matches(it) }
        // Posted as an inbound message from the customer's number; matched:true shows the backend
        // tied it to this reset.
        assertTrue(app.call("POST", "/otp/inbound", """{"from":"771234501","text":"رمز التحقق $code"}""").contains("\"matched\":true"))
        // The dialog asks again every few seconds; its waits run on the compose clock.
        settle { compose.mainClock.advanceTimeBy(2_000); shown("اختر رمز جديد") }
        padKeys("2580")
        settle { shown("أكّد الرمز") }
        padKeys("2580")
        settle { shown("تم حفظ رمزك الشخصي الجديد.") }
        // The new PIN is checked on the server with the token from the earlier API login.
        assertTrue(app.call("POST", "/auth/pin/verify", """{"pin":"2580"}""", token).contains("\"valid\":true"))
    }

    @Test
    fun aPinMadeAtAPaymentBecomesTheAccountsPaymentCheckOnTheServer() {
        // A separate API login gives a token for reading the server's payment setting apart from
        // the UI.
        val token = JsonParser.parseString(login("Customer@2024")).asJsonObject["data"].asJsonObject["access_token"].asString
        app.signIn(compose, "771234501", "Customer@2024")
        settle { shown("52005") }
        var paid = 0
        // With no PIN yet, the guarded payment opens PIN creation, starting with the account
        // password.
        app.scenario!!.onActivity { guardPayment(it, {}, detail = "شراء كرت") { paid++ } }
        settle { shown("كلمة مرور الحساب") }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Customer@2024")
        tap("متابعة")
        settle { shown("اختر رمز جديد") }
        pad("1357")
        settle { shown("أكّد الرمز") }
        pad("1357")
        // Waits on the server, not the screen, until the account's payment check is the PIN.
        settle { "\"payment_auth\":\"pin\"" in app.call("GET", "/auth/pin", null, token) }
        // The same payment goes on at the pad with the new PIN.
        padKeys("1357")
        settle { paid == 1 }
    }

    /** Opens the payment phones with a second phone of the customer's waiting for approval; gives that phone's token. */
    private fun openPaymentPhonesWithASecondOne(): String {
        // Logs in as a second named phone; its token is what this helper returns.
        val token = JsonParser.parseString(login("Customer@2024", "جوال سعاد")).asJsonObject["data"].asJsonObject["access_token"].asString
        app.signIn(compose, "771234501", "Customer@2024")
        settle { shown("52005") }
        // A start with the saved session registers this phone's payment key, the account's first.
        app.launch()
        // Polls the device-key list until a key is active.
        settle { "\"status\":\"active\"" in app.call("GET", "/auth/device-keys", null, token) }
        // A fresh EC key pair of 256 bits; only the encoded public key is sent, as Base64 inside
        // the JSON.
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public.encoded
        // Posted with the second phone's token, this key comes after the active one and is awaited
        // below as waiting.
        app.call("POST", "/auth/device-keys", """{"public_key":"${Base64.getEncoder().encodeToString(key)}","device_name":"جوال سعاد"}""", token)
        openAccount()
        tap("الإعدادات")
        settle { shown("ابحث في الإعدادات") }
        tap("الأجهزة المسجّلة")
        settle { shown("ينتظر الاعتماد") }
        return token
    }

    @Test
    fun aWaitingPaymentPhoneIsApproved() {
        val token = openPaymentPhonesWithASecondOne()
        tap("اعتماد")
        settle { shown("تم اعتماد الجوال.") }
        // After approval no key in the list may still be pending.
        assertFalse(app.call("GET", "/auth/device-keys", null, token).contains("pending"))
    }

    @Test
    fun aPaymentPhoneIsRemoved() {
        val token = openPaymentPhonesWithASecondOne()
        tap("حذف")
        settle { shown("حذف الجوال؟") }
        // The row and the confirmation dialog both have a clickable "حذف";
        // hasAnyAncestor(isDialog()) picks the dialog's.
        compose.onAllNodes(hasText("حذف") and hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()
        settle { shown("تم حذف الجوال.") }
        // The removed phone's name must be gone from the server's key list.
        assertFalse(app.call("GET", "/auth/device-keys", null, token).contains("جوال سعاد"))
    }

    @Test
    fun revokingTheOtherSessionSignsItOut() {
        // A second session opened through the API, whose token is tried again after it is revoked.
        val other = JsonParser.parseString(login("Customer@2024", "جوال سعاد")).asJsonObject["data"].asJsonObject["access_token"].asString
        openSettingsPage("الأجهزة المسجّلة")
        settle { shown("جوال سعاد") }
        tap("إخراج")
        settle { shown("تم إخراج الجهاز من حسابك.") }
        // The revoked token must now be refused.
        assertTrue(app.call("GET", "/auth/me", null, other).contains("AUTH_TOKEN_INVALID"))
        // The current phone's own row stays, with its marker.
        assertTrue(shown("(هذا الجوال)"))
    }

    @Test
    fun aHiddenBalanceIsMaskedOnHomesWalletCard() {
        openSettingsPage("الأمان والخصوصية")
        settle { shown("إخفاء الرصيد") }
        // Tapped once, then the app is restarted so the home screen reads the saved choice.
        tap("إخفاء الرصيد")
        app.launch()
        // The wallet card must show the mask, and the plain 12500.00 must appear nowhere.
        settle { shown("رصيد المحفظة") && shown("####.##") }
        assertFalse(shown("12500.00"))
    }

    @Test
    fun theTextSizePersists() {
        openSettingsPage("المظهر")
        settle { shown("حجم الخط") }
        tap("كبير")
        // The larger size is stored at once as the scale 1.15.
        assertEquals(1.15f, AppSettings.textScale)
        // Forget the value in memory: the next start must read it back from the settings file.
        forgetSettingsFile()
        // With the in-memory scale back at 1.0, reading 1.15 after the restart can only come from
        // the file.
        AppSettings.updateTextScale(1.0f)
        app.launch()
        openAccount()
        tap("الإعدادات")
        settle { shown("ابحث في الإعدادات") }
        tap("المظهر")
        settle { shown("حجم الخط") }
        assertEquals(1.15f, AppSettings.textScale)
        // The option's selected state must match the restored value.
        compose.onAllNodes(hasText("كبير") and hasClickAction())[0].assertIsSelected()
    }

    @Test
    fun aDeletedAdminsAccountCanNoLongerSignInAndItsTopUpAlarmStops() {
        // A platform admin's device runs the top-up alarm's service once signed in.
        app.signIn(compose, "700998804", "Admin@2024")
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Matches any intent aimed at AdminTopupAlertService by its component class name.
        val isAlarm = { i: Intent -> i.component?.className == AdminTopupAlertService::class.java.name }
        // Both must hold: the alarm service was started and the wallet text is shown.
        settle { shadowOf(context).allStartedServices.any(isAlarm) && shown("رصيد المحفظة") }
        compose.onNodeWithContentDescription("حسابي").performClick()
        settle { shown("بياناتي") }
        tap("خيارات أخرى")
        settle { shown("حذف الحساب") }
        tap("حذف الحساب")
        settle { shown("حذف الحساب نهائياً؟") }
        // Forget the stops of the launches before the admin signed in.
        generateSequence { shadowOf(context).nextStoppedService }.count()
        tap("حذف")
        settle { shown("نسيت كلمة المرور؟") }
        // The first stop after deleting must be the alarm's service.
        assertTrue(shadowOf(context).nextStoppedService?.let(isAlarm) == true)
        // The stored admin flag must be cleared as well.
        assertFalse(TopupAlertSettings.isAdmin(context))
        tap("تم")
        app.signIn(compose, "700998804", "Admin@2024")
        // Signing in again with the same credentials must now be refused.
        settle { shown("رقم الهاتف أو كلمة المرور غير صحيحة") }
    }
}

/** The update check against a stand-in that has published a newer release. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /**
     * The backend starts with an APP_RELEASES entry, so it offers version 1.2.
     */
    @get:Rule val app = StandInApp(mapOf("APP_RELEASES" to "189:1.2"))

    /** AppUpdater lives as long as the test process: the next test starts with nothing offered. */
    @After
    fun closeSheet() {
        // dialogOpen and state live in the AppUpdater object, which outlives each test.
        AppUpdater.dialogOpen = false
        // The state property is delegated, so its MutableState is reached through the delegate
        // field and set back to Idle.
        @Suppress("UNCHECKED_CAST")
        (AppUpdater::class.java.getDeclaredField("state\$delegate").apply { isAccessible = true }
            .get(AppUpdater) as MutableState<UpdateState>).value = UpdateState.Idle
    }

    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /** Lets the main looper run until [condition] holds. */
    private fun settle(condition: () -> Boolean) {
        // 150 tries of 200 ms looper time plus 50 ms real sleep: up to 30 s of main-thread time
        // and about 7.5 s of wall time.
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (condition()) return
            Thread.sleep(50)
        }
        // The failure message carries AppUpdater's state to show where it stopped.
        error("not settled; the update is ${AppUpdater.state}")
    }

    /**
     * The offered release's download, as the sheet's «تحديث الآن» starts it; then the system's download service,
     * played here: it fetches the requested address into the requested file ([alter] changes the bytes on the way)
     * and reports the end. Gives the file.
     */
    private fun download(alter: (ByteArray) -> ByteArray = { it }): File {
        // The quiet check runs first, so a release is on offer to download.
        runBlocking { AppUpdater.checkQuietly(context) }
        // Launched without waiting, because the download goes on until the completion broadcast
        // sent below.
        CoroutineScope(Dispatchers.Main).launch { AppUpdater.download(context) }
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        // Waits until exactly one request has reached the download service.
        settle { downloads.requestCount == 1 }
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(downloads.getRequest(0))
        // Fetches the requested URL and writes its bytes, passed through alter, into the
        // destination file the request names.
        val file = File(request.destination.path!!).apply { writeBytes(alter(URL(request.uri.toString()).readBytes())) }
        // The status is set before the broadcast, so any query on this id sees it finished.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // setPackage keeps the broadcast inside this app; the extra carries the request id.
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(context.packageName)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.id))
        return file
    }

    @Test
    fun theDownloadedReleaseIsInstalledWhenReady() {
        // With install permission on, the finished download can go on to Ready.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        download()
        settle { AppUpdater.state is UpdateState.Ready }
        // The sheet's «ثبّت الآن».
        CoroutineScope(Dispatchers.Main).launch { AppUpdater.install(context) }
        settle { AppUpdater.state is UpdateState.Installing }
        // Exactly one view intent, with the APK MIME type, must have gone to the system.
        assertEquals(listOf("application/vnd.android.package-archive"), installs().map { it.type })
    }

    @Test
    fun aDownloadWaitingForTheInstallPermissionIsKeptByTheNextCheck() {
        // With permission off, the download must stop at NeedsPermission.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        download()
        settle { AppUpdater.state is UpdateState.NeedsPermission }
        // Settings' «التحديثات» row, tapped while the permission is still off.
        runBlocking { AppUpdater.check(context, true) }
        assertTrue(AppUpdater.state.toString(), AppUpdater.state is UpdateState.NeedsPermission)
    }

    @Test
    fun aDownloadCancelledFromItsNotificationEndsAsFailed() {
        runBlocking { AppUpdater.checkQuietly(context) }
        CoroutineScope(Dispatchers.Main).launch { AppUpdater.download(context) }
        val downloads = context.getSystemService(DownloadManager::class.java)!!
        settle { shadowOf(downloads).requestCount == 1 }
        // Removing the request from the download service plays a cancel.
        downloads.remove(Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(downloads).getRequest(0)).id)
        settle { AppUpdater.state is UpdateState.Failed }
    }

    @Test
    fun aDownloadThatDoesNotMatchTheReleaseIsNotInstalled() {
        // Adding one to the first byte makes the file differ from the published release.
        val file = download { bytes -> bytes.also { it[0] = (it[0] + 1).toByte() } }
        settle { AppUpdater.state is UpdateState.Failed }
        // The mismatched file must be deleted and no installer started.
        assertFalse(file.exists())
        assertEquals(emptyList<Intent>(), installs())
    }

    /** What the app handed to the system to view (an installer), among the activities it started. */
    private fun installs() = generateSequence { shadowOf(context).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.toList()

    /** The check UpdateHost runs past the splash; the sheet it opens animates without end, so it is read from AppUpdater. */
    @Test
    fun aNewerReleaseOnTheStandInIsOffered() {
        // Only the check runs here, with no download.
        runBlocking { AppUpdater.checkQuietly(ApplicationProvider.getApplicationContext()) }
        assertEquals("1.2", AppUpdater.available?.versionName)
        assertTrue(AppUpdater.dialogOpen)
        assertEquals("يتوفر الإصدار \u200e1.2", updateRowSubtitle())
    }
}
