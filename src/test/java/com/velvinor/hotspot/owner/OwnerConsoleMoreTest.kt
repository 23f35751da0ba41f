/*
 * Drives the owner console inside MainActivity with Compose test actions, then checks each change
 * two ways: on screen after a page is reopened, and through app.call against StandInApp's HTTP
 * routes with an owner token from a fresh login. StandInApp is the outer rule (order 0), so it is
 * up before the compose rule attaches. Every test signs in through openTab, waits on the
 * dashboard's available-cards label, then moves by tapping controls matched on their exact text
 * and polling settle until the expected text appears.
 */
package com.velvinor.hotspot.owner

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.velvinor.hotspot.testing.StandInApp
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * More of the owner console from MainActivity (the seeded owner of `nour-net`): the inventory
 * screen, the network's location, the owner's alerts, a package edited and deleted. No screen-size
 * qualifier: the location pickers' dialog holds a search field (Robolectric issue #8460).
 */
@RunWith(RobolectricTestRunner::class)
class OwnerConsoleMoreTest {
    /**
     * Lower order means outer rule, so StandInApp starts before and stops after the compose rule.
     */
    @get:Rule(order = 0)
    val app = StandInApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun shown(text: String) = app.shown(compose, text)
    private fun settle(condition: () -> Boolean) = app.settle(compose, condition)
    /**
     * Picks the index-th clickable node with exactly this text; the scroll is attempted but its
     * failure ignored, because performScrollTo throws on nodes with no scrolling ancestor, such as
     * tabs and dialog buttons.
     */
    private fun tap(text: String, index: Int = 0) {
        val node = compose.onAllNodes(hasText(text) and hasClickAction())[index]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Logs in over the HTTP API rather than the UI and pulls access_token out of the raw JSON with
     * a regex; if the login fails, the !! throws and the test stops there.
     */
    private fun ownerToken(): String {
        val login = app.call("POST", "/auth/login", """{"phone":"733456702","password":"Owner@2024"}""")
        return Regex("\"access_token\":\"([^\"]+)").find(login)!!.groupValues[1]
    }

    /**
     * The available-cards label must be on screen before the tab is tapped, otherwise the tap can
     * land before the console's tabs exist.
     */
    private fun openTab(tab: String) {
        app.signIn(compose, "733456702", "Owner@2024")
        settle { shown("الكروت المتاحة") }
        tap(tab)
    }

    @Test
    fun theInventoryShowsCardsMadeOnTheRouterAndSendsTheStockReport() {
        val token = ownerToken()
        // Makes two 1 GB cards before the UI opens, so the report counts them: the deletion test
        // below removes four unsold cards, and 4 + 2 gives the "6 of 6" awaited next.
        app.call("POST", "/network-admin/cards/generate", """{"profile":"1GB","count":2}""", token)
        openTab("المخزون")
        settle { shown("تقرير الجرد") }
        tap("تقرير الجرد")
        settle { shown("مخزون الكروت") && shown("المتبقي 6 من 6") }
        tap("أرسل تقرير المخزون")
        settle { shown("انرسل تقرير المخزون") }
        // The report is also checked as a notice on the server, where the 1 GB line must read 6
        // cards.
        assertTrue(app.call("GET", "/network-admin/notices", token = token).contains("باقة 1 جيجا: 6 كرت"))
    }

    @Test
    fun aSavedLocationIsReadBackOnReopening() {
        openTab("الشبكة")
        settle { shown("موقع الشبكة") }
        tap("موقع الشبكة")
        // Waits for both the empty-location text and the end of loading, so the pickers are ready
        // when tapped.
        settle { shown("لم يُحدد الموقع بعد") && !shown("جارٍ التحميل") }
        tap("المحافظة")
        settle { shown("عدن") }
        tap("عدن")
        // The district picker fills only after a governorate is chosen, so this waits for that
        // prompt and for loading to clear.
        settle { !shown("اختر المحافظة أولاً") && !shown("جارٍ التحميل") }
        tap("المديرية")
        settle { shown("كريتر") }
        tap("كريتر")
        // The areas text field is the first text field on the page; a field added above it would
        // take the input.
        compose.onAllNodes(hasSetTextAction())[0].performScrollTo().performTextInput("الشيخ عثمان، خور مكسر")
        tap("حفظ الموقع")
        settle { shown("تم حفظ موقع الشبكة.") }
        tap("تم")
        // Leaves the page through its back arrow and waits for a sibling entry, so the reopen
        // reads the saved location from the server.
        compose.onNode(hasContentDescription("رجوع") and hasClickAction()).performScrollTo().performClick()
        settle { shown("استهلاك الكروت") }
        tap("موقع الشبكة")
        // The saved location comes back as governorate and district joined by a middle dot, with
        // the areas line under it.
        settle { shown("عدن · كريتر") && shown("المناطق: الشيخ عثمان، خور مكسر") }
    }

    @Test
    fun theOwnersAlertSettingsAreReadBackAfterReopening() {
        openTab("المخزون")
        // The stock lines load after the section: a tap before they come can land where the row was.
        settle { shown("إعدادات التنبيهات") && shown("متاح من") }
        tap("إعدادات التنبيهات")
        // The threshold starts at 5 cards; one tap on + must show 6, which is the value asserted
        // from the server at the end.
        settle { shown("5 كرت") && shown("يوم التقرير") }
        tap("+")
        settle { shown("6 كرت") }
        tap("شهري")
        settle { shown("يوم الشهر") }
        // Picked by position: the fourth toggle, checked by waiting for the phone field it
        // reveals; adding or reordering toggles changes which one this hits.
        compose.onAllNodes(isToggleable())[3].performScrollTo().performClick()
        settle { shown("رقم الواتساب") }
        compose.onAllNodes(hasSetTextAction())[0].performScrollTo().performTextInput("777123456")
        tap("حفظ")
        // Saving counts as done once no node with the save text is left.
        settle { compose.onAllNodesWithText("حفظ").fetchSemanticsNodes().isEmpty() }
        tap("أرسل إشعار تجريبي")
        settle { shown("انرسل في التطبيق والواتساب.") }
        tap("تم")
        compose.onNode(hasContentDescription("رجوع") and hasClickAction()).performScrollTo().performClick()
        settle { shown("إعدادات التنبيهات") }
        tap("إعدادات التنبيهات")
        settle { shown("6 كرت") && shown("يوم الشهر") && shown("777123456") && shown("تقرير المخزون: شبكة النور") }
        val saved = app.call("GET", "/network-admin/alert-settings", token = ownerToken())
        // The server's JSON must hold the threshold of 6, the monthly report and the typed phone.
        assertTrue(saved, listOf("\"default_threshold\":6", "\"stock_report\":\"monthly\"", "\"whatsapp_phone\":\"777123456\"").all { it in saved })
    }

    private fun openPackages() {
        openTab("الباقات")
        settle { shown("باقة 5 جيجا") }
    }

    @Test
    fun anEditedPackagesPriceAndThresholdAreReadBack() {
        openPackages()
        tap("تعديل")
        settle { shown("تعديل باقة 1 جيجا") }
        // The fifth text field of the edit screen is the alert threshold; 3 is typed into it and
        // saved on its own button.
        compose.onAllNodes(hasSetTextAction())[4].performScrollTo().performTextInput("3")
        tap("حفظ الحد")
        settle { shown("بينبهك لما يوصل مخزون باقة 1 جيجا 3 كرت.") }
        tap("تم")
        settle { shown("حد التنبيه 3 كرت") }
        // The fourth text field is the price; it is cleared first because performTextInput adds to
        // existing text, so 250 would otherwise be appended.
        compose.onAllNodes(hasSetTextAction())[3].performScrollTo().performTextClearance()
        compose.onAllNodes(hasSetTextAction())[3].performTextInput("250")
        tap("حفظ التعديل")
        settle { shown("حُفظت باقة 1 جيجا.") }
        tap("تم")
        settle { shown("250 ريال") && !shown("تعديل باقة 1 جيجا") }
        val packages = app.call("GET", "/network-admin/packages", token = ownerToken())
        // The lazy .*? ties the sale price to the first one after the package's name in the list
        // JSON; the server returns prices as strings with two decimals.
        assertTrue(packages, Regex("\"name\":\"باقة 1 جيجا\".*?\"sale_price\":\"250.00\"").containsMatchIn(packages))
    }

    @Test
    fun aDeletedPackageIsGone() {
        openPackages()
        tap("حذف")
        settle { shown("حذف باقة 1 جيجا؟") }
        val confirm = compose.onAllNodes(hasText("حذف") and hasClickAction())
        // The list's delete button also matches, so the last match is taken as the dialog's
        // confirm button.
        confirm[confirm.fetchSemanticsNodes().size - 1].performClick()
        settle { shown("حُذفت باقة 1 جيجا مع 4 كرت غير مباع.") }
        tap("تم")
        settle { !shown("باقة 1 جيجا") }
        // After deletion the package name must be absent from the server's list entirely.
        assertTrue(!app.call("GET", "/network-admin/packages", token = ownerToken()).contains("باقة 1 جيجا"))
    }
}
