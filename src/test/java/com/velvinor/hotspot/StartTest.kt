package com.velvinor.hotspot

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.velvinor.hotspot.security.AppSettings
import com.velvinor.hotspot.security.ThemeMode
import com.velvinor.hotspot.testing.FakeAndroidKeyStore
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start, from the launcher activity: the splash, signing in, Home. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = MockWebServer()
    private var requestsBeforeLogin = 0

    /** The platform: one customer, with a card and a wallet. */
    private val platform = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val body = request.body.readUtf8()
            return when (request.path!!.removePrefix("/api/v1").substringBefore('?')) {
                "/auth/login" ->
                    if ("\"password\":\"Customer@2024\"" in body) ok(
                        """{"access_token":"a1","refresh_token":"r1","expires_in":60,
                           "user":{"id":"u1","phone":"967771234501","phone_verified":true,"full_name":"علي الصبري","role":"CUSTOMER"}}""",
                    ) else MockResponse().setResponseCode(401)
                        .setBody("""{"success":false,"error":{"code":"AUTH_INVALID_CREDENTIALS","message":"رقم الهاتف أو كلمة المرور غير صحيحة"}}""")
                "/cards/current" -> ok(
                    """{"current_card":{"id":"c1","router_id":"r","username":"52005","status":"active",
                       "total_bytes":"5368709120","remaining_bytes":"2147483648","remaining_time_seconds":93600}}""",
                )
                "/wallet" -> ok("""{"wallet":{"id":"w1","account_no":"10000001","balance":"12500.00","currency":"YER"}}""")
                else -> MockResponse().setResponseCode(404).setBody("""{"success":false,"error":{"code":"NOT_FOUND","message":"غير موجود"}}""")
            }
        }
    }

    private fun ok(data: String) = MockResponse().setBody("""{"success":true,"data":$data}""")

    @get:Rule(order = 0)
    val backend = object : ExternalResource() {
        override fun before() {
            FakeAndroidKeyStore.install()
            server.dispatcher = platform
            server.start()
            System.setProperty("velvinor.api.base", server.url("/api/v1/").toString())
        }

        override fun after() {
            System.clearProperty("velvinor.api.base")
            server.shutdown()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** Lets the splash's minimum time pass and the answers arrive. */
    private fun settle(condition: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.waitForIdle()
            if (condition()) return
            Thread.sleep(50)
        }
        error("the screen did not settle (${server.requestCount} requests)")
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun signIn(password: String, phone: String = "771234501") {
        settle { shown("نسيت كلمة المرور؟") }
        requestsBeforeLogin = server.requestCount
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(password)
        compose.onAllNodes(hasText("تسجيل الدخول") and hasClickAction())[0].performScrollTo().performClick()
    }

    @Test
    fun signingInReachesHomeWithTheCurrentCard() {
        signIn("Customer@2024")
        settle { shown("52005") && shown("12500.00") }
        compose.onAllNodesWithText("أهلاً علي الصبري")[0].assertExists()
        compose.onAllNodesWithText("2.00 GB", substring = true)[0].assertExists()
        compose.onAllNodesWithText("1 يوم و2 ساعة", substring = true)[0].assertExists()
    }

    @Test
    fun aWrongPasswordShowsTheServersMessage() {
        signIn("wrong-password")
        settle { shown("رقم الهاتف أو كلمة المرور غير صحيحة") }
    }

    @Test
    fun aMalformedPhoneIsRefusedBeforeAnythingIsSent() {
        signIn("Customer@2024", phone = "12345")
        settle { shown("أدخل رقم يمني صحيح.") }
        assertEquals(0, server.requestCount - requestsBeforeLogin)
    }

    @Test
    fun theThemeToggleSwitchesBetweenDarkAndLight() {
        signIn("Customer@2024")
        settle { shown("52005") }
        val dark = AppSettings.themeMode == ThemeMode.Dark
        compose.onNodeWithContentDescription(if (dark) "الوضع الفاتح" else "الوضع الداكن").performClick()
        settle { AppSettings.themeMode == (if (dark) ThemeMode.Light else ThemeMode.Dark) }
        compose.onNodeWithContentDescription(if (dark) "الوضع الداكن" else "الوضع الفاتح").performClick()
        settle { AppSettings.themeMode == (if (dark) ThemeMode.Dark else ThemeMode.Light) }
    }
}
