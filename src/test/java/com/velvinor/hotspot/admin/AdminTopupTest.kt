package com.velvinor.hotspot.admin

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.VibratorManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.velvinor.hotspot.push.VelvinorMessagingService
import com.velvinor.hotspot.security.SecureTokenStore
import com.velvinor.hotspot.testing.StandInApp
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The admin console's top-up board from MainActivity, as the seeded admin, against the backend
 * stand-in: the customer's request reviewed, the support number and the deposit methods set.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h880dp")
class AdminTopupTest {
    @get:Rule(order = 0)
    val app = StandInApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private lateinit var requestId: String
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val notifications get() = context.getSystemService(NotificationManager::class.java)!!

    private fun text(id: Int) = shadowOf(notifications).getNotification(id)?.extras?.getCharSequence("android.text")?.toString()

    private fun tap(text: String) {
        compose.onAllNodes(hasText(text, substring = true) and hasClickAction())[0].performScrollTo().performClick()
    }

    private fun tokenOf(phone: String, password: String): String {
        val login = app.call("POST", "/auth/login", """{"phone":"$phone","password":"$password"}""")
        return Regex("\"access_token\":\"([^\"]+)").find(login)!!.groupValues[1]
    }

    private fun customerToken() = tokenOf("771234501", "Customer@2024")

    /** The customer asks for a top-up of [amount] through WhatsApp, as the wallet's client sends it; the request's id. */
    private fun customerAsksForATopUp(amount: String): String {
        val form = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("payment_method_id", "pm_whatsapp").addFormDataPart("amount", amount)
            .addFormDataPart("idempotency_key", "t$amount")
            .addFormDataPart("receipt", "r.png", okhttp3.RequestBody.create(null, ByteArray(16) { 1 }))
            .build()
        val created = okhttp3.OkHttpClient().newCall(
            okhttp3.Request.Builder().url(app.apiBase + "wallet/topup-requests")
                .header("Authorization", "Bearer ${customerToken()}").post(form).build(),
        ).execute().use { it.body!!.string() }
        return Regex("\"id\":\"([^\"]+)").find(created)!!.groupValues[1]
    }

    /** A customer's top-up of 200 is waiting; the admin has a PIN. */
    @Before
    fun aCustomerIsWaitingForATopUp() {
        requestId = customerAsksForATopUp("200")
        app.call("POST", "/auth/pin/set", """{"password":"Admin@2024","pin":"2580"}""", tokenOf("700998804", "Admin@2024"))
    }

    /** The admin signs in, passes the 2FA gate and opens the console's [section] (a bottom-bar label). */
    private fun openConsole(section: String) {
        app.openAdminConsole(compose)
        compose.onAllNodes(hasText(section) and hasClickAction())[0].performClick()
    }

    @Test
    fun aRequestApprovedFor200FromTheBoardRaisesTheCustomersBalanceBy200() {
        openConsole("المال")
        app.settle(compose) { app.shown(compose, "200.00 ريال") }
        tap("علي محمد الصبري")
        app.settle(compose) { app.shown(compose, "مراجعة الطلب") }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("200")
        tap("اعتماد وإضافة 200")
        app.settle(compose) { app.shown(compose, "تأكيد إضافة الرصيد") }
        "2580".forEach { d -> compose.onAllNodes(hasText("$d") and hasClickAction())[0].performClick() }
        app.settle(compose) { app.shown(compose, "المبلغ الذي أُضيف") }
        assertTrue(app.call("GET", "/wallet", token = customerToken()).contains("\"balance\":\"12700.00\""))
    }

    /** A text field by its label (a dialog's or the page's). */
    private fun field(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label))[0].performScrollTo()

    /** Robolectric issue #8460: the reason's dialog (a text field in a scrolling column) never idles on a sized screen. */
    @Test
    @Config(qualifiers = "notnight")
    fun aRequestOpenedFromItsNotificationPassesThe2faGateAndIsRejectedWithTheReason() {
        app.signIn(compose, "700998804", "Admin@2024")
        app.settle(compose) { app.shown(compose, "رصيد المحفظة") }
        // The feed's push of the request, as Firebase delivers it; its notification's tap meets the gate first.
        val push = mapOf("type" to "feed", "feed_id" to "f-1", "title" to "طلب شحن جديد", "body" to "200 ريال", "payload_type" to "topup_request", "request_id" to requestId)
        Robolectric.buildService(VelvinorMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { push.forEach { (k, v) -> putString(k, v) } }))
        app.launch(shadowOf(shadowOf(notifications).allNotifications.single { it.extras.getCharSequence("android.title") == "طلب شحن جديد" }.contentIntent).savedIntent)
        app.enrolAtAdminGate(compose)
        typeGateCode(compose, totp(gateKey(compose)))
        app.settle(compose) { app.shown(compose, "مراجعة الطلب") && app.shown(compose, "علي محمد الصبري") }
        compose.onAllNodes(hasText("رفض") and hasClickAction())[0].performScrollTo().performClick()
        app.settle(compose) { app.shown(compose, "سبب الرفض") }
        field("السبب").performTextInput("السند غير واضح")
        compose.onAllNodes(hasText("إرسال") and hasClickAction())[0].performClick()
        app.settle(compose) { app.shown(compose, "مرفوض") }
        assertTrue(app.call("GET", "/wallet/topup-requests/$requestId", token = customerToken()).contains("السند غير واضح"))
    }

    @Test
    fun aNewRequestAndANetworkWaitingRingTheAlarmWhoseTapSilencesItAndOpensTheBoardUntilSignOut() {
        app.signIn(compose, "700998804", "Admin@2024")
        // Signing in as an admin starts the alarm's service; its first poll is the baseline.
        val isAlarm = { i: android.content.Intent -> i.component?.className == AdminTopupAlertService::class.java.name }
        app.settle(compose) { shadowOf(context).allStartedServices.any(isAlarm) }
        val service = Robolectric.buildService(AdminTopupAlertService::class.java, shadowOf(context).allStartedServices.first(isAlarm))
            .create().startCommand(0, 1)
        Thread.sleep(2000)
        customerAsksForATopUp("300")
        app.call("POST", "/auth/register/network-owner/start", """{"full_name":"سالم علي","network_name":"شبكة الفجر","network_name_en":"Fajr Net","portal_host":"fajr.example.net","phone":"777111222"}""")
        // The service polls every 30 seconds.
        val vibrator = context.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        val end = System.currentTimeMillis() + 45_000
        while (text(4302) != "طلبات شحن جديدة: 1" || text(4303) != "تنبيهات جديدة: 1" || !shadowOf(vibrator).isVibrating) {
            check(System.currentTimeMillis() < end) { "no alarm: ${text(4302)}, ${text(4303)}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        // The tap opens the app, which silences the alarm.
        app.launch(shadowOf(shadowOf(notifications).getNotification(4302).contentIntent).savedIntent)
        assertFalse(shadowOf(vibrator).isVibrating)
        app.enrolAtAdminGate(compose)
        typeGateCode(compose, totp(gateKey(compose)))
        app.settle(compose) { app.shown(compose, "طلبات الشحن") && app.shown(compose, "كتب الزبون 300") }
        // The board stood in the gate's place: back is Home, where the account hub signs out.
        compose.onNodeWithContentDescription("رجوع").performClick()
        app.settle(compose) { app.shown(compose, "رصيد المحفظة") }
        compose.onNodeWithContentDescription("حسابي").performClick()
        tap("تسجيل الخروج")
        app.settle(compose) { app.shown(compose, "إلغاء") }
        // Forget the stops of the launches before the admin signed in.
        generateSequence { shadowOf(context).nextStoppedService }.count()
        compose.onAllNodes(hasText("خروج") and hasClickAction())[0].performClick()
        app.settle(compose) { app.shown(compose, "نسيت كلمة المرور؟") }
        assertTrue(shadowOf(context).nextStoppedService?.let(isAlarm) == true)
        assertFalse(TopupAlertSettings.isAdmin(context))
        service.destroy()
    }

    /** The console's «المزيد» section at its settings tab. */
    private fun openSettings() {
        openConsole("المزيد")
        app.settle(compose) { app.shown(compose, "الإعدادات") }
        compose.onAllNodes(hasText("الإعدادات") and hasClickAction())[0].performClick()
        // The transfer settings above load on their own; a tap before they come can land where a row was.
        app.settle(compose) { app.shown(compose, "رقم واتساب الإدارة") && app.shown(compose, "إضافة طريقة") && app.shown(compose, "حفظ التغييرات") }
    }

    @Test
    fun theSupportNumberSavedIsTheOneCustomersAreOffered() {
        openSettings()
        app.settle(compose) { app.shown(compose, "967733456702") }
        field("مثال: +9647501234567").performTextClearance()
        field("مثال: +9647501234567").performTextInput("+967 711-000-111")
        tap("حفظ الرقم")
        app.settle(compose) { app.shown(compose, "تم الحفظ") }
        assertTrue(app.call("GET", "/wallet/support-contact", token = customerToken()).contains("\"+967711000111\""))
    }

    @Test
    fun aDepositMethodAddedShowsInTheCustomersTopUpMethods() {
        openSettings()
        tap("إضافة طريقة")
        app.settle(compose) { app.shown(compose, "طريقة إيداع جديدة") }
        field("الاسم الظاهر").performTextInput("بنك التضامن")
        field("رقم الحساب").performTextInput("4455667788")
        tap("حفظ الطريقة")
        app.settle(compose) { app.shown(compose, "تم حفظ طريقة الإيداع.") }
        assertTrue(app.call("GET", "/payment-methods", token = customerToken()).contains("4455667788"))
    }

    /** A card without a logo shows its bank's first letter in the logo's place; with the logo, the letter is gone. */
    @Test
    fun aLogoTheAdminUploadsShowsOnTheCustomersTopUp() {
        openSettings()
        tap("بنك الكريمي")
        tap("اختيار شعار")
        // The system picker, played here: it answers with a picked PNG.
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val uri = Uri.parse("content://com.velvinor.test/logo.png")
        val png = ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        app.scenario!!.onActivity {
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        app.settle(compose) { app.shown(compose, "تم اختيار الشعار") }
        tap("حفظ الطريقة")
        app.settle(compose) { app.shown(compose, "تم حفظ طريقة الإيداع.") }

        SecureTokenStore(context, Gson()).clear()
        app.signIn(compose, "771234501", "Customer@2024")
        app.settle(compose) { app.shown(compose, "رصيد المحفظة") }
        tap("رصيد المحفظة")
        app.settle(compose) { app.shown(compose, "شحن الرصيد") }
        tap("شحن الرصيد")
        app.settle(compose) { app.shown(compose, "بنك الكريمي") && compose.onAllNodesWithText("ب").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theAlarmsToneChosenOnThisDeviceIsSavedAndItsTestRings() {
        openSettings()
        tap("نغمة الإشعارات")
        assertTrue(AlertProfile.TOPUP.sound(context) == "normal")
        // The choice rang its preview; «إيقاف» silences it before the test.
        compose.onAllNodes(hasText("إيقاف") and hasClickAction())[0].performScrollTo().performClick()
        val vibrator = context.getSystemService(android.os.VibratorManager::class.java)!!.defaultVibrator
        app.settle(compose) { !org.robolectric.Shadows.shadowOf(vibrator).isVibrating }
        tap("تجربة الصوت")
        app.settle(compose) { org.robolectric.Shadows.shadowOf(vibrator).isVibrating }
    }
}
