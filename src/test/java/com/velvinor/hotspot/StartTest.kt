/*
 * Drives MainActivity in Robolectric against a MockWebServer whose dispatcher answers the API as a
 * single customer. The backend rule starts the server and points the app at it through the
 * `velvinor.api.base` system property before any activity launches. Each test goes through
 * `launch`, `settle` and `shown`, usually by way of `signIn`, and then reads the screen. The
 * dispatcher records every request path in `paths`, so tests can assert which calls were sent, and
 * it reads `remainingBytes` on every card request, so a test can change the card between fetches.
 */
package com.velvinor.hotspot

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.velvinor.hotspot.security.AppSettings
import com.velvinor.hotspot.security.SecureTokenStore
import com.velvinor.hotspot.security.ThemeMode
import com.velvinor.hotspot.testing.FakeAndroidKeyStore
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start, from the launcher activity: the splash, signing in, Home. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * One server per test instance, shared by the backend rule, the dispatcher and `settle`'s
     * error message.
     */
    private val server = MockWebServer()
    /**
     * Held as a string because the card JSON carries byte counts as strings; 2147483648 is 2 ×
     * 1024³, which Home shows as "2.00 GB".
     */
    private var remainingBytes = "2147483648"
    /**
     * Copy-on-write because the dispatcher appends on MockWebServer's thread while the test reads
     * on its own.
     */
    private val paths = CopyOnWriteArrayList<String>()

    /** The platform: one customer, with a card and a wallet. */
    private val platform = object : Dispatcher() {
        // Matches on the path alone, except for login, which also looks at the body.
        override fun dispatch(request: RecordedRequest): MockResponse {
            // The body can be read only once, so it is kept for the login check.
            val body = request.body.readUtf8()
            // Strips the API prefix and any query, so "/api/v1/cards/current?x=1" is matched as
            // "/cards/current".
            val path = request.path!!.removePrefix("/api/v1").substringBefore('?')
            paths += path
            // Login succeeds only when the JSON body holds that exact password; otherwise a 401
            // with the error envelope whose message the wrong-password test expects to see. The
            // card's 93600 seconds are 26 hours, shown as one day and two hours.
            return when (path) {
                "/auth/login" ->
                    if ("\"password\":\"Customer@2024\"" in body) ok(
                        """{"access_token":"a1","refresh_token":"r1","expires_in":60,
                           "user":{"id":"u1","phone":"967771234501","phone_verified":true,"full_name":"علي الصبري","role":"CUSTOMER"}}""",
                    ) else MockResponse().setResponseCode(401)
                        .setBody("""{"success":false,"error":{"code":"AUTH_INVALID_CREDENTIALS","message":"رقم الهاتف أو كلمة المرور غير صحيحة"}}""")
                "/auth/me" -> ok("""{"id":"u1","phone":"967771234501","phone_verified":true,"full_name":"علي الصبري","role":"CUSTOMER"}""")
                "/auth/logout" -> ok("""{"logged_out":true}""")
                "/cards/current" -> ok(
                    """{"current_card":{"id":"c1","router_id":"r","username":"52005","status":"active",
                       "total_bytes":"5368709120","remaining_bytes":"$remainingBytes","remaining_time_seconds":93600}}""",
                )
                "/wallet" -> ok("""{"wallet":{"id":"w1","account_no":"10000001","balance":"12500.00","currency":"YER"}}""")
                else -> MockResponse().setResponseCode(404).setBody("""{"success":false,"error":{"code":"NOT_FOUND","message":"غير موجود"}}""")
            }
        }
    }

    /**
     * Wraps a payload in the success envelope that every 200 answer here uses.
     */
    private fun ok(data: String) = MockResponse().setBody("""{"success":true,"data":$data}""")

    /**
     * Order 0 makes this the outer rule: its `before` runs ahead of the compose rule and its
     * `after` runs last, once the compose rule is done.
     */
    @get:Rule(order = 0)
    val backend = object : ExternalResource() {
        override fun before() {
            // Robolectric has no AndroidKeyStore, and the session store needs one before the first
            // launch.
            FakeAndroidKeyStore.install()
            server.dispatcher = platform
            server.start()
            // The base ends in "/api/v1/", which is the prefix the dispatcher strips.
            System.setProperty("velvinor.api.base", server.url("/api/v1/").toString())
        }

        override fun after() {
            // The activity is closed while the server is still up; the property is then cleared so
            // the next test sets its own base.
            app?.close()
            System.clearProperty("velvinor.api.base")
            server.shutdown()
        }
    }

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Null until the first `launch`; `after` closes whatever is open.
     */
    private var app: ActivityScenario<MainActivity>? = null

    /** Opens the app from the launcher, as a fresh activity with its own AppContainer. */
    private fun launch() {
        // Closing the previous scenario first means a relaunch builds a fresh activity that has to
        // restore the session from storage.
        app?.close()
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Lets the splash's minimum time pass and the answers arrive. */
    private fun settle(condition: () -> Boolean) {
        // At most 100 rounds. Each round advances the main looper 200 ms of Robolectric time,
        // waits for Compose, then sleeps 50 ms of real time so the server thread can answer.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.waitForIdle()
            if (condition()) return
            Thread.sleep(50)
        }
        // The request count shows whether the app reached the server at all.
        error("the screen did not settle (${server.requestCount} requests)")
    }

    /**
     * Substring match, so "2.00 GB" is found inside a longer label.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun signIn(password: String, phone: String = "771234501") {
        launch()
        settle { shown("نسيت كلمة المرور؟") }
        // The phone field is the first editable node in semantics order and the password field the
        // second.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(password)
        // Scrolled into view first, because the button may sit below the visible area.
        compose.onAllNodes(hasText("تسجيل الدخول") and hasClickAction())[0].performScrollTo().performClick()
    }

    @Test
    fun signingInReachesHomeWithTheCurrentCard() {
        signIn("Customer@2024")
        // Waits for both the card username and the wallet balance, which come from separate
        // requests.
        settle { shown("52005") && shown("12500.00") }
        compose.onAllNodesWithText("أهلاً علي الصبري")[0].assertExists()
        // 2147483648 bytes left divides to exactly 2.00 GB.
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
        // "12345" is not a valid number, so validation has to stop the form before a request is
        // made.
        signIn("Customer@2024", phone = "12345")
        settle { shown("أدخل رقم يمني صحيح.") }
        // Other requests may run meanwhile (the release check once the splash is past); no sign-in is sent.
        assertTrue("/auth/login" !in paths)
    }

    @Test
    fun theThemeToggleSwitchesBetweenDarkAndLight() {
        signIn("Customer@2024")
        settle { shown("52005") }
        // The starting mode is read rather than assumed; the two taps flip it and then flip it
        // back.
        val dark = AppSettings.themeMode == ThemeMode.Dark
        compose.onNodeWithContentDescription(if (dark) "الوضع الفاتح" else "الوضع الداكن").performClick()
        settle { AppSettings.themeMode == (if (dark) ThemeMode.Light else ThemeMode.Dark) }
        compose.onNodeWithContentDescription(if (dark) "الوضع الداكن" else "الوضع الفاتح").performClick()
        settle { AppSettings.themeMode == (if (dark) ThemeMode.Dark else ThemeMode.Light) }
    }

    @Test
    fun refreshOnHomeFetchesTheCardAgain() {
        signIn("Customer@2024")
        settle { shown("2.00 GB") }
        // The next card request returns 1073741824 bytes, which is 1.00 GB, so only a fresh fetch
        // can change the screen.
        remainingBytes = "1073741824"
        compose.onNodeWithContentDescription("تحديث").performClick()
        settle { shown("1.00 GB") }
    }

    @Test
    fun theSplashRestoresASavedSession() {
        signIn("Customer@2024")
        settle { shown("52005") }
        launch()
        settle { shown("أهلاً علي الصبري") && shown("52005") }
        // A single login across both launches shows that the second start reused the stored
        // session, checked through "/auth/me".
        assertEquals(1, paths.count { it == "/auth/login" })
        assertTrue("/auth/me" in paths)
    }

    @Test
    fun signingOutReturnsToLoginAndClearsTheSession() {
        signIn("Customer@2024")
        settle { shown("52005") }
        compose.onNodeWithContentDescription("حسابي").performClick()
        settle { shown("تسجيل الخروج") }
        compose.onAllNodesWithText("تسجيل الخروج")[0].performClick()
        settle { shown("خروج") && shown("إلغاء") }
        compose.onAllNodes(hasText("خروج") and hasClickAction())[0].performClick()
        settle { shown("نسيت كلمة المرور؟") }
        // A new store over the same context reads what sign-out left behind, and that must be
        // nothing.
        assertNull(SecureTokenStore(ApplicationProvider.getApplicationContext(), Gson()).load())
    }
}
