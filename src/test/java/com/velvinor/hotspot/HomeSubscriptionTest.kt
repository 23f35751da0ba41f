/*
 * Drives the home internet screens through the real UI under Robolectric, signed in as the seeded
 * customer. openSubscription has to run first and walks from the services hub to the subscription
 * screen. signInSubscription then picks the seeded network, fills the subscriber fields and reads
 * the captcha answer from AuthViewModel state rather than from the drawn image. Each test checks
 * its result on screen, and the renewal test also reads the wallet straight from the backend
 * through app.call.
 */
package com.velvinor.hotspot

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.velvinor.hotspot.testing.StandInApp
import com.velvinor.hotspot.ui.AuthViewModel
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home internet (PPPoE) from Home, as the seeded customer, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeSubscriptionTest {
    /**
     * Order 0 makes StandInApp the outer rule, so the backend and app it starts wrap the empty
     * compose rule, which launches no activity of its own.
     */
    @get:Rule(order = 0)
    val app = StandInApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Clicks the first node that both shows exactly [text] and is clickable, scrolling it into
     * view first.
     */
    private fun tap(text: String) =
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performScrollTo().performClick()

    private fun openSubscription() {
        app.signIn(compose, "771234501", "Customer@2024")
        // The text 52005 is the sign that sign-in finished, before the bottom bar is touched.
        app.settle(compose) { app.shown(compose, "52005") }
        compose.onAllNodesWithContentDescription("الخدمات")[0].performClick()
        app.settle(compose) { app.shown(compose, "الإنترنت المنزلي") }
        // The hub's last tiles sit above the bottom bar once its list is scrolled to its end.
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("استهلاك الجهاز"))
        tap("الإنترنت المنزلي")
        app.settle(compose) { app.shown(compose, "اختر شبكتك") }
    }

    /** The captcha the screen draws, as the app holds it. */
    private fun captchaShown(): String {
        // Filled from inside onActivity, because that lambda cannot return the value itself.
        var answer = ""
        app.settle(compose) {
            // A ViewModelProvider keyed on the activity gives back the AuthViewModel the screen
            // already uses, so these glyphs are the ones drawn.
            app.scenario!!.onActivity { activity ->
                val challenge = ViewModelProvider(activity)[AuthViewModel::class.java].state.subscriptionChallenge
                // With no challenge yet the answer stays empty, which keeps settle retrying until
                // the screen has one.
                answer = challenge?.glyphs?.joinToString("") { it.char }.orEmpty()
            }
            answer.isNotEmpty()
        }
        return answer
    }

    /** Picks the seeded network and signs in as its subscriber with [answer] for the captcha. */
    private fun signInSubscription(answer: (String) -> String) {
        tap("اختر شبكتك")
        app.settle(compose) { app.shown(compose, "شبكة متاحة للاشتراك المنزلي") }
        tap("شبكة النور")
        app.settle(compose) { !app.shown(compose, "اختر شبكتك") }
        // Editable fields are taken by position: the first two get the subscriber's name and
        // password, the third the captcha.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("home1001")
        fields[1].performTextInput("Home@1001")
        fields[2].performTextInput(answer(captchaShown()))
        tap("دخول")
    }

    @Test
    fun theCaptchaShownSignsInAndShowsTheUsage() {
        openSubscription()
        signInSubscription { it }
        app.settle(compose) { app.shown(compose, "17.5 GB") }
        assertTrue(app.shown(compose, "منزلي 30 جيجا · شبكة النور"))
    }

    @Test
    fun aWrongCaptchaShowsTheServersMessage() {
        openSubscription()
        // Reversing and appending Z always gives a wrong answer, since it is one character longer:
        // "ab3" becomes "3baZ".
        signInSubscription { it.reversed() + "Z" }
        app.settle(compose) { app.shown(compose, "رمز التحقق غير صحيح.") }
    }

    @Test
    fun renewingAPackageDebitsTheWallet() {
        openSubscription()
        signInSubscription { it }
        app.settle(compose) { app.shown(compose, "تجديد منزلي 100 جيجا") }
        tap("تجديد منزلي 100 جيجا")
        app.settle(compose) { app.shown(compose, "سيُخصم 12000.00 ريال من محفظتك.") }
        compose.onAllNodes(hasText("تأكيد التجديد") and hasClickAction())[0].performClick()
        app.settle(compose) { app.shown(compose, "وخُصم 12000.00 ريال") }
        // A fresh API login gives a token to read the wallet from the backend, apart from what the
        // UI shows.
        val login = app.call("POST", "/auth/login", """{"phone":"771234501","password":"Customer@2024"}""")
        // Takes access_token out of the raw JSON text; !! fails the test at once if the response
        // has none.
        val token = Regex("\"access_token\":\"([^\"]+)\"").find(login)!!.groupValues[1]
        // 500.00 left after the 12000.00 renewal means the test starts from a balance of 12500.00.
        assertTrue(app.call("GET", "/wallet", token = token).contains("\"balance\":\"500.00\""))
    }

    @Test
    fun linkingAPppoeAccountListsIt() {
        openSubscription()
        assertTrue(app.shown(compose, "ما عندك اشتراك منزلي مربوط بحسابك."))
        tap("ربط اشتراك بحسابي")
        app.settle(compose) { app.shown(compose, "إضافة اشتراك منزلي") }
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("home1001")
        fields[1].performTextInput("Home@1001")
        tap("ربط الاشتراك")
        // Both the list heading and the new account's name must be shown together.
        app.settle(compose) { app.shown(compose, "اشتراكاتي المربوطة") && app.shown(compose, "home1001") }
    }
}
