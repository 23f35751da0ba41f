/*
 * Runs the customer's screens from a signed-in start against StandInApp under Robolectric. It acts
 * through text, content-description, toggle and dialog matchers and uses app.settle to wait for
 * each result. Most tests follow one path: signedIn waits for the home's current-card line, the
 * test acts, then checks what the home, the details page or a fresh launch shows. Platform state
 * is driven through Robolectric shadows: the latest dialog's WebView bridge, the
 * ConnectivityManager's capabilities and the activity's lifecycle. The last three tests call
 * DeviceCardStore and OutsideHomeSnapshot directly, without any UI.
 */
package com.velvinor.hotspot.customer

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.velvinor.hotspot.data.model.HotspotCardSummary
import com.velvinor.hotspot.monitor.DeviceCardStore
import com.velvinor.hotspot.testing.StandInApp
import com.velvinor.hotspot.ui.screens.OutsideHomeSnapshot
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The customer's jobs from MainActivity against the backend stand-in, signed in as its customer. */
@RunWith(RobolectricTestRunner::class)
class CustomerTest {
    @get:Rule(order = 0)
    val app = StandInApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun shown(text: String) = app.shown(compose, text)
    /**
     * waitFor hands settle the condition that the text is shown somewhere on the screen.
     */
    private fun waitFor(text: String) = app.settle(compose) { shown(text) }

    private fun tap(text: String) {
        // The substring match lets a button be found by part of its label; the first clickable
        // match is used.
        val node = compose.onAllNodes(hasText(text, substring = true) and hasClickAction())[0]
        // Dialogs don't scroll.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun signedIn() {
        // The home counts as ready once it names the seeded current card.
        app.signIn(compose, "771234501", "Customer@2024")
        waitFor("كرتك الحالي: 52005")
    }

    private fun openLinkPrompt() {
        tap("ربط كرت آخر")
        waitFor("ربط كرت بحسابك")
    }

    @Test
    fun aTypedCardLinksAndShowsOnHomeAndInTheCardDetails() {
        signedIn()
        openLinkPrompt()
        // The link prompt has a single text field, so the first editable node is the card number
        // field.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("41002")
        tap("ربط الكرت")
        waitFor("كرتك الحالي: 41002")
        // No promotion is running: the banner slot says so.
        assert(shown("لا توجد إعلانات حالياً"))
        tap("تفاصيل الكرت")
        waitFor("سجل كروتي")
        // The history lists the newly linked card as current and still lists the previous card.
        app.settle(compose) { shown("كرت 41002 · الحالي") && shown("كرت 52005") }
    }

    @Test
    fun theCardSignedInWithOnTheNetworksPageIsOfferedAndLinks() {
        signedIn()
        tap("افتح صفحة الشبكة")
        waitFor("لم نقرأ رقم الكرت؟")
        // The page's login form hands over the card number and password it was sent with.
        val page = generateSequence(listOf(ShadowDialog.getLatestDialog().window!!.decorView)) { views ->
            views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<WebView>().first()
        // The WebView is found by walking the latest dialog's view tree one level at a time,
        // mapping each ViewGroup to its children until a level is empty. Its VelvinorPortal bridge
        // is then invoked by reflection, as the page's script would when a sign-in is made.
        val bridge = shadowOf(page).getJavascriptInterface("VelvinorPortal")
        bridge.javaClass.getMethod("captured", String::class.java, String::class.java).invoke(bridge, "52001", "52001")
        // The offered card is shown with its middle digit masked.
        waitFor("52•01")
        tap("ربط الكرت")
        waitFor("كرتك الحالي: 52001")
        // The card is kept on this device with its password, for the monitor's balance lookup.
        assertEquals("52001", DeviceCardStore.forUsername(ApplicationProvider.getApplicationContext(), "52001")?.password)
    }

    @Test
    fun joiningWifiIsFollowedOnTheNetworksButton() {
        signedIn()
        waitFor("غير متصل بواي فاي الشبكة")
        val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        // Only the active network's capabilities change here; the activity is then moved to
        // STARTED and back to RESUMED.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        // Coming back to the app re-reads the network.
        app.scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // A Wi-Fi with no known name is reported as unknown rather than as the network's own.
        waitFor("واي فاي غير معروف")
    }

    @Test
    fun anEmptyCardNumberShowsTheFieldsRuleAndAnUnknownOneTheServersWord() {
        signedIn()
        openLinkPrompt()
        tap("ربط الكرت")
        // An empty field is refused locally with the field's rule, while an unknown number goes to
        // the server and the server's message is shown.
        waitFor("اكتب رقم الكرت.")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("99999")
        tap("ربط الكرت")
        waitFor("لم نجد كرتاً بهذا الرقم في الشبكة.")
        // A failed link leaves the current card as it was.
        assert(shown("كرتك الحالي: 52005"))
    }

    @Test
    fun unlinkingTheCurrentCardRemovesItFromDetailsAndHome() {
        signedIn()
        tap("تفاصيل الكرت")
        waitFor("فك ربط الكرت")
        tap("فك ربط الكرت")
        waitFor("لن يظهر الكرت في حسابك")
        // The confirmation's button is taken as the last of the clickable matches for that text.
        compose.onAllNodes(hasText("فك الربط") and hasClickAction()).fetchSemanticsNodes().size.let { n ->
            compose.onAllNodes(hasText("فك الربط") and hasClickAction())[n - 1].performClick()
        }
        waitFor("لا يوجد كرت حالي مربوط بحسابك.")
        app.settle(compose) { shown("لا توجد كروت سابقة.") }
        compose.onAllNodesWithContentDescription("رجوع")[0].performClick()
        // Back on the home, the no-linked-card message replaces the current-card line.
        waitFor("ما عندك كرت مربوط حالياً.")
    }

    @Test
    fun anAlertThresholdSavedIsReadBack() {
        signedIn()
        // 200 MB is the alert threshold shown before any change.
        waitFor("200 MB")
        tap("تعديل التنبيه")
        waitFor("عند بقاء بيانات بالميجابايت")
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("500")
        // WhatsApp off: the card's alerts come in the app only.
        compose.onAllNodes(isToggleable())[1].performClick()
        // hasAnyAncestor(isDialog()) restricts the match to the open dialog.
        compose.onAllNodes(hasText("\u062d\u0641\u0638", substring = true) and hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()
        // The saved threshold showing and the dialog's prompt disappearing together mark the save
        // as done.
        app.settle(compose) { shown("500 MB") && !shown("عند بقاء بيانات بالميجابايت") }
        // Read back from the server, as a fresh start would.
        app.launch()
        app.settle(compose) { shown("500 MB") }
        tap("تعديل التنبيه")
        // After the relaunch exactly one switch is off, the WhatsApp one turned off before, now
        // read back from the server.
        app.settle(compose) { compose.onAllNodes(isOff()).fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun aHiddenNotificationDisappearsAndClearingEmptiesTheFeed() {
        signedIn()
        // Two unread on the bell; opening the feed marks them seen.
        app.settle(compose) { compose.onAllNodesWithText("2").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("الإشعارات")[0].performClick()
        app.settle(compose) { shown("تم شحن محفظتك") && shown("تنبيه استهلاك الباقة") }
        tap("تنبيهاتي")
        // The alerts filter hides the wallet notification, and the all filter brings it back.
        app.settle(compose) { !shown("تم شحن محفظتك") }
        tap("الكل")
        waitFor("تم شحن محفظتك")
        // The first delete icon removes the usage alert and leaves the wallet notification.
        compose.onAllNodesWithContentDescription("حذف الإشعار")[0].performClick()
        app.settle(compose) { !shown("تنبيه استهلاك الباقة") }
        assert(shown("تم شحن محفظتك"))
        tap("مسح كل الإشعارات")
        // Clearing everything asks for confirmation before the feed empties.
        tap("مسح الكل")
        waitFor("لا توجد إشعارات بعد")
        assertFalse(shown("تم شحن محفظتك"))
        compose.onAllNodesWithContentDescription("رجوع")[0].performClick()
        waitFor("كرتك الحالي: 52005")
        // With the feed cleared, no 2 remains on the home.
        assertTrue(compose.onAllNodesWithText("2").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun operationsFromTheHubListTheUsersOrdersAndSwitchRange() {
        signedIn()
        compose.onAllNodesWithContentDescription("الخدمات")[0].performClick()
        waitFor("شراء كرت")
        tap("العمليات")
        // The default range shows the 5 GB purchase but not the 1 GB one; the month range shows
        // both.
        app.settle(compose) { shown("شراء كرت باقة 5 جيجا") }
        assertFalse(shown("شراء كرت باقة 1 جيجا"))
        tap("الشهر")
        waitFor("شراء كرت باقة 1 جيجا")
    }

    @Test
    fun aNetworksWhatsappAlertsTurnedOffStayOff() {
        signedIn()
        openAlertSettings()
        compose.onAllNodes(isToggleable())[1].performClick()
        // Exactly one switch off afterwards is the saved state that the relaunch must reproduce.
        app.settle(compose) { compose.onAllNodes(isOff()).fetchSemanticsNodes().size == 1 }
        // A fresh start reads the settings from the server.
        app.launch()
        waitFor("كرتك الحالي: 52005")
        openAlertSettings()
        app.settle(compose) { compose.onAllNodes(isOff()).fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun aCardRememberedAgainKeepsTheAlertsTurnedOff() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        DeviceCardStore.remember(context, "52009", "شبكة النور")
        // 200L shl 20 is 200 × 1,048,576 = 209,715,200 bytes; both alert flags are set false along
        // with the 3600.
        DeviceCardStore.setThresholdsFor(context, "52009", 200L shl 20, 3600, appAlerts = false, whatsappAlerts = false)
        // Remembering the same card a second time must not reset the flags set for it.
        DeviceCardStore.remember(context, "52009", "شبكة النور")
        val card = DeviceCardStore.forUsername(context, "52009")!!
        assertFalse(card.appAlerts || card.whatsappAlerts)
    }

    @Test
    fun aCardWithMuchLeftAndNoTotalIsNotLowOnData() {
        // remainingBytes is a decimal string. 10737418240 is 10 × 2^30, and with no total given
        // the low-data check has only the amount left to go on.
        val card = HotspotCardSummary(id = "c", routerId = "r", username = "52009", status = "active", remainingBytes = "10737418240")
        assertFalse(OutsideHomeSnapshot.from(card, "شبكة النور").isLowData)
        // 1048576 bytes, 2^20, is judged low with no total given.
        assertTrue(OutsideHomeSnapshot.from(card.copy(remainingBytes = "1048576"), "شبكة النور").isLowData)
    }

    /**
     * Opens the feed and then its settings, and waits until exactly two switches are present, so
     * the tests can treat index 1 as the WhatsApp switch.
     */
    private fun openAlertSettings() {
        compose.onAllNodesWithContentDescription("الإشعارات")[0].performClick()
        waitFor("مسح كل الإشعارات")
        compose.onAllNodesWithContentDescription("إعدادات الإشعارات")[0].performClick()
        app.settle(compose) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 2 }
    }
}
