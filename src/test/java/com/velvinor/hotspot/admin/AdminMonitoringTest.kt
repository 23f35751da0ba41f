package com.velvinor.hotspot.admin

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.velvinor.hotspot.testing.StandInApp
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The admin console's monitoring pages from MainActivity, as the seeded admin, against the backend
 * stand-in: its request log, the events read from it, its health checks and its server figures.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h880dp")
class AdminMonitoringTest {
    @get:Rule(order = 0)
    val app = StandInApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun tap(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performScrollTo().performClick()
    }

    /** The customer's sign-in fails once (a wrong password), as another client's would; the admin has a PIN. */
    @Before
    fun aSignInFailed() {
        app.call("POST", "/auth/login", """{"phone":"771234501","password":"Wrong@2024"}""")
        val login = app.call("POST", "/auth/login", """{"phone":"700998804","password":"Admin@2024"}""")
        val token = Regex("\"access_token\":\"([^\"]+)").find(login)!!.groupValues[1]
        app.call("POST", "/auth/pin/set", """{"password":"Admin@2024","pin":"2580"}""", token)
    }

    @Test
    fun theDeniedSignInIsInTheApiLogAndTheServerLogIsClean() {
        app.openAdminMore(compose, "النشاط")
        app.settle(compose) { app.shown(compose, "ما فيه أخطاء. السيرفر نظيف ✓") }
        tap("الطلبات")
        app.settle(compose) { app.shown(compose, "/auth/login") && app.shown(compose, "رقم الهاتف أو كلمة المرور غير صحيحة") }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("platform")
        // The search waits 350 ms of the effects' clock, which the test drives.
        compose.mainClock.advanceTimeBy(400)
        app.settle(compose) { !app.shown(compose, "/auth/login") }
        assertFalse(app.shown(compose, "رقم الهاتف أو كلمة المرور غير صحيحة"))
    }

    @Test
    fun theFailedSignInIsALiveWarningAndInTheCustomersActivity() {
        app.openAdminMore(compose, "السجل المباشر")
        app.settle(compose) { app.shown(compose, "محاولة دخول فاشلة") && app.shown(compose, "تسجيل دخول") }
        tap("تحذير فأعلى")
        app.settle(compose) { app.shown(compose, "محاولة دخول فاشلة") && !app.shown(compose, "تسجيل دخول") }
        compose.onAllNodes(hasText("المستخدمون") and hasClickAction())[0].performClick()
        app.settle(compose) { app.shown(compose, "علي محمد الصبري") }
        tap("علي محمد الصبري")
        app.settle(compose) { app.shown(compose, "سجل النشاط") }
        tap("سجل النشاط")
        app.settle(compose) { app.shown(compose, "محاولة دخول فاشلة") }
    }

    @Test
    fun healthShowsTheStandInsChecksAndTheHoursFailedSignIn() {
        app.openAdminMore(compose, "الحالة")
        app.settle(compose) { app.shown(compose, "المنصة تعمل بشكل سليم") && app.shown(compose, "واجهة التطبيق") }
        assertFalse(app.shown(compose, "لا يعمل"))
        app.settle(compose) { app.shown(compose, "لا توجد انقطاعات مسجّلة") }
    }

    @Test
    fun aRebootAskedForTonightIsScheduledThenCancelled() {
        app.openAdminMore(compose, "الخادم")
        app.settle(compose) { app.shown(compose, "مباشر الآن") && app.shown(compose, "إعادة تشغيل السيرفر") }
        tap("إعادة تشغيل السيرفر")
        app.settle(compose) { app.shown(compose, "الليلة 3:00 فجراً") }
        compose.onAllNodes(hasText("الليلة 3:00 فجراً") and hasClickAction())[0].performClick()
        compose.onAllNodes(hasText("تأكيد") and hasClickAction())[0].performClick()
        app.settle(compose) { app.shown(compose, "تأكيد إعادة تشغيل السيرفر") }
        "2580".forEach { d -> compose.onAllNodes(hasText("$d") and hasClickAction())[0].performClick() }
        app.settle(compose) { app.shown(compose, "مجدولة:") && app.shown(compose, "تم الجدولة") }
        tap("إلغاء")
        app.settle(compose) { app.shown(compose, "تم إلغاء العملية") }
        // The strip follows the card's readings. One taken while the cancel was on its way may land
        // last, so the test moves the card's poll on (2 s with an open action, 30 s without).
        app.settle(compose) { compose.mainClock.advanceTimeBy(2_000); app.shown(compose, "أُلغيت") }
        tap("فتح السجل المباشر ←")
        app.settle(compose) { app.shown(compose, "محاولة دخول فاشلة") }
    }

    @Test
    fun theServerViewKeepsItsLastReadingWhenTheServerStopsAnswering() {
        app.openAdminMore(compose, "الخادم")
        app.settle(compose) { app.shown(compose, "مباشر الآن") && app.shown(compose, "المنصة (API)") }
        app.stopBackend()
        // The next reading is due 10 seconds later on the effects' clock, which the test drives.
        compose.mainClock.advanceTimeBy(10_500)
        app.settle(compose) { app.shown(compose, "غير متصل") }
        assertTrue(app.shown(compose, "مباشر الآن") && app.shown(compose, "المنصة (API)"))
    }
}
