/*
 * Launches the real MainActivity against a MockWebServer dispatcher that routes by path, signs in
 * through the UI, opens card buying, scrolls to the end of the network list, and checks which page
 * requests went out. The dispatcher serves 30 networks for offset 0 and the 31st for any other
 * offset, recording every network-list path it is asked for. Rule order matters: backend (order 0)
 * starts the server and sets the API base before the compose rule and the activity, and in after()
 * it closes the activity before it shuts the server down.
 */
package com.velvinor.hotspot.marketplace

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.velvinor.hotspot.MainActivity
import com.velvinor.hotspot.testing.FakeAndroidKeyStore
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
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

/** The networks list asks for the next page when it reaches its end (a server with 31 networks). */
@RunWith(RobolectricTestRunner::class)
class MarketplacePagingTest {
    private val server = MockWebServer()
    /**
     * Written on MockWebServer's dispatch thread and read by the test thread, hence a thread-safe
     * list.
     */
    private val listings = CopyOnWriteArrayList<String>()

    private fun network(n: Int) =
        """{"id":"n$n","name":"شبكة رقم $n","slug":"net-$n","status":"active","package_count":1}"""

    private val platform = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            // Keeps the query on path for recording; only the part before "?" is used for routing.
            val path = request.path!!.removePrefix("/api/v1")
            return when (path.substringBefore('?')) {
                "/auth/login" -> ok(
                    """{"access_token":"a1","refresh_token":"r1","expires_in":600,
                       "user":{"id":"u1","phone":"967771234501","phone_verified":true,"full_name":"علي","role":"CUSTOMER"}}""",
                )
                "/wallet" -> ok("""{"wallet":{"balance":"100.00","currency":"YER"}}""")
                "/cards/current" -> ok("""{"current_card":null}""")
                "/marketplace/networks" -> {
                    listings += path
                    // Any path containing offset=0 gets the first page of 30 with has_more true;
                    // every other offset gets network 31 with has_more false.
                    if ("offset=0" in path) ok("""{"networks":[${(1..30).joinToString(",") { network(it) }}],"total":31,"has_more":true}""")
                    else ok("""{"networks":[${network(31)}],"total":31,"has_more":false}""")
                }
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
            // Set before the activity launches, so the app can find the server; it is cleared in
            // after() so the next test in the same JVM does not inherit it.
            System.setProperty("velvinor.api.base", server.url("/api/v1/").toString())
        }

        override fun after() {
            // The activity is closed first, while the server is still up to answer any request it
            // still has in flight.
            app?.close()
            System.clearProperty("velvinor.api.base")
            server.shutdown()
        }
    }

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private var app: ActivityScenario<MainActivity>? = null

    /**
     * Polls up to 100 times: each round advances the paused main looper by 200 ms, lets Compose go
     * idle, then sleeps 50 ms of real time so network threads can finish; if the condition never
     * holds it fails with an error.
     */
    private fun settle(condition: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.waitForIdle()
            if (condition()) return
            Thread.sleep(50)
        }
        error("the screen did not settle")
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theEndOfTheListLoadsTheNextPage() {
        app = ActivityScenario.launch(MainActivity::class.java)
        settle { shown("نسيت كلمة المرور؟") }
        // The first text field takes the phone number and the second the password.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("771234501")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Customer@2024")
        compose.onAllNodes(hasText("تسجيل الدخول") and hasClickAction())[0].performScrollTo().performClick()
        settle { compose.onAllNodesWithContentDescription("الخدمات").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("الخدمات")[0].performClick()
        settle { shown("شراء كرت") }
        compose.onAllNodes(hasText("شراء كرت") and hasClickAction())[0].performScrollTo().performClick()
        settle { shown("شبكة رقم 1") }
        // Index 30 lies just past the 30 rows of the first page (0 to 29), so the list reaches its
        // end and must ask for more.
        compose.onAllNodes(hasScrollAction())[0].performScrollToIndex(30)
        settle { shown("شبكة رقم 31") }
        // Exactly two requests with a page size of 30: reaching the end again after page two
        // arrives must not repeat or add a request.
        assertEquals(listOf("limit=30&offset=0", "limit=30&offset=30"), listings.map { it.substringAfter('?') })
    }
}
