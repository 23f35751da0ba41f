package com.velvinor.hotspot.admin

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.velvinor.hotspot.testing.StandInApp
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The platform admin's announcements, orders and ledger, wallet transfers and lockouts from
 * MainActivity, as the seeded admin, against the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AdminMessagesTransfersTest {
    @get:Rule(order = 0)
    val app = StandInApp()

    /**
     * An empty compose rule launches no activity of its own; the StandInApp helpers start the
     * activity that this rule then queries.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Takes the first clickable node with this text and scrolls to it before clicking; it throws
     * if no node matches.
     */
    private fun tap(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performScrollTo().performClick()
    }

    /** A button outside any scrolling list (a dialog's, the bottom bar's). */
    private fun press(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
    }

    /**
     * Finds the field by text that includes its label and appends the value; it does not clear
     * what is already there.
     */
    private fun type(label: String, value: String) {
        compose.onAllNodes(hasSetTextAction() and hasText(label))[0].performScrollTo().performTextInput(value)
    }

    /**
     * The non-null assertion makes a failed login fail the test at once, instead of letting a
     * later call run without a token.
     */
    private fun tokenOf(phone: String, password: String) = Regex("\"access_token\":\"([^\"]+)\"")
        .find(app.call("POST", "/auth/login", """{"phone":"$phone","password":"$password"}"""))!!.groupValues[1]

    /**
     * Returns the balance as the JSON string, so comparisons must match the two decimal places
     * exactly, for example "13500.00".
     */
    private fun balanceOf(token: String) = Regex("\"balance\":\"([^\"]+)\"").find(app.call("GET", "/wallet", token = token))!!.groupValues[1]

    /**
     * Relies on the listing writing the id right before the name, with ids of the form net_
     * followed by digits.
     */
    private fun nourNet(listing: String) = Regex("\"id\":\"(net_\\d+)\",\"name\":\"شبكة النور\"").find(listing)!!.groupValues[1]

    @Test
    fun anAnnouncementReachesTheCustomersFeedAndAnOwnerMessageTheOwners() {
        app.openAdminConsole(compose)
        tap("الإعلانات")
        // Before anything is posted, the page reports its reach as one network owner, which is the
        // seeded data.
        app.settle(compose) { app.shown(compose, "تصل إلى 1 صاحب شبكة.") }
        type("العنوان", "صيانة الخادم")
        type("النص", "يتوقف التطبيق ساعة الليلة.")
        tap("نشر الإعلان")
        app.settle(compose) { app.shown(compose, "تأكيد الإرسال") }
        press("إرسال للجميع")
        app.settle(compose) { app.shown(compose, "نُشر الإعلان «صيانة الخادم».") }
        type("عنوان الرسالة", "تحديث العمولة")
        type("نص الرسالة", "تتغير العمولة الشهر القادم.")
        tap("إرسال لأصحاب الشبكات")
        app.settle(compose) { app.shown(compose, "وصلت الرسالة لـ 1 صاحب شبكة.") }
        // The UI's success message is not enough on its own: each audience's feed is read back
        // through the API with that user's own token.
        val customerFeed = app.call("GET", "/notifications/feed", token = tokenOf("771234501", "Customer@2024"))
        assertTrue(customerFeed.contains("\"kind\":\"platform_announcement\",\"title\":\"صيانة الخادم\""))
        val ownerFeed = app.call("GET", "/notifications/feed", token = tokenOf("733456702", "Owner@2024"))
        assertTrue(ownerFeed.contains("تحديث العمولة"))
    }

    @Test
    fun theOrdersPageListsAnOrderAndTheLedgerItsEntries() {
        val customer = tokenOf("771234501", "Customer@2024")
        val net = nourNet(app.call("GET", "/marketplace/networks", token = customer))
        val pkg = Regex("\"id\":\"(pkg_\\d+)\"").find(app.call("GET", "/marketplace/networks/$net/packages", token = customer))!!.groupValues[1]
        // The order for two packages is placed before the console opens; the orders page later
        // shows its total as 400.00 and its status as pending.
        app.call("POST", "/marketplace/orders", """{"package_id":"$pkg","quantity":2}""", customer)
        app.openAdminConsole(compose)
        press("المال")
        app.settle(compose) { app.shown(compose, "الطلبات") }
        tap("الطلبات")
        app.settle(compose) {
            app.shown(compose, "باقة 1 جيجا · شبكة النور") && app.shown(compose, "967771234501 · 400.00 · pending") &&
                app.shown(compose, "إضافة 10000.00")
        }
    }

    @Test
    fun aReversedTransferRestoresBothBalances() {
        // A transfer takes two steps: a quote for 1000 to account 10000001, then a commit of that
        // quote with the PIN and an idempotency key.
        val reseller = tokenOf("711223303", "Reseller@2024")
        val quote = Regex("\"quote_id\":\"([^\"]+)\"").find(
            app.call("POST", "/wallet/transfers/quote", """{"account_no":"10000001","amount":1000}""", reseller),
        )!!.groupValues[1]
        app.call("POST", "/wallet/transfers", """{"quote_id":"$quote","pin":"1357","idempotency_key":"k-1"}""", reseller)
        val customer = tokenOf("771234501", "Customer@2024")
        // The reseller pays 1050 (3000 − 1950) while the customer gains 1000 (13500 − 12500), so
        // the reversal also has to return the extra 50.
        assertTrue(balanceOf(customer) == "13500.00" && balanceOf(reseller) == "1950.00")
        app.openAdminMore(compose, "الإعدادات")
        app.settle(compose) { app.shown(compose, "فارس ناصر العديني إلى علي محمد الصبري") }
        tap("فارس ناصر العديني إلى علي محمد الصبري")
        app.settle(compose) { app.shown(compose, "عكس التحويل") }
        press("عكس التحويل")
        app.settle(compose) { app.shown(compose, "سبب العكس") }
        // The reason field sits in a dialog, so it is typed into without scrolling.
        compose.onAllNodes(hasSetTextAction() and hasText("سبب العكس"))[0].performTextInput("حوّل بالخطأ")
        press("تأكيد العكس")
        app.settle(compose) { app.shown(compose, "تم عكس التحويل.") }
        assertTrue(balanceOf(customer) == "12500.00" && balanceOf(reseller) == "3000.00")
        // The list reloads with the transfer marked reversed, which offers no second reversal.
        press("تم")
        app.settle(compose) { app.shown(compose, " · معكوسة") }
        tap("فارس ناصر العديني إلى علي محمد الصبري")
        app.settle(compose) { app.shown(compose, "سبب العكس: حوّل بالخطأ") }
        // A reversed transfer's detail shows the stored reason and no clickable reversal button.
        assertFalse(compose.onAllNodes(hasText("عكس التحويل") and hasClickAction()).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun savedTransferSettingsSetTheFeeOfTheNextTransfer() {
        app.openAdminMore(compose, "الإعدادات")
        app.settle(compose) { app.shown(compose, "رسوم ثابتة") }
        // The field is cleared first because type only appends to the seeded fee.
        compose.onAllNodes(hasSetTextAction() and hasText("رسوم ثابتة"))[0].performScrollTo().performTextClearance()
        type("رسوم ثابتة", "120")
        tap("حفظ التغييرات")
        app.settle(compose) { app.shown(compose, "تم حفظ إعدادات التحويل.") }
        val reseller = tokenOf("711223303", "Reseller@2024")
        // The quote returns the fee as a JSON number, so it reads 120 with no decimals.
        assertTrue(app.call("POST", "/wallet/transfers/quote", """{"account_no":"10000001","amount":1000}""", reseller).contains("\"fee\":120"))
    }

    @Test
    fun transferSettingsThatFailToLoadOfferARetry() {
        app.openAdminConsole(compose)
        press("المزيد")
        app.settle(compose) { app.shown(compose, "الإعدادات") }
        // The backend stops only after «المزيد» has loaded, so only the settings request fails.
        app.stopBackend()
        press("الإعدادات")
        app.settle(compose) { app.shown(compose, "تعذر تحميل الإعدادات.") && app.shown(compose, "إعادة المحاولة") }
    }

    @Test
    fun aUsersOwnDailyLimitRefusesALargerTransfer() {
        app.openAdminConsole(compose)
        press("المستخدمون")
        app.settle(compose) { app.shown(compose, "علي محمد الصبري") }
        tap("علي محمد الصبري")
        app.settle(compose) { app.shown(compose, "سند رصيد") }
        tap("التحويل")
        app.settle(compose) { app.shown(compose, "حد يومي خاص (فاضي = حد المنصة)") }
        type("حد يومي خاص (فاضي = حد المنصة)", "500")
        tap("حفظ الحد الخاص")
        app.settle(compose) { app.shown(compose, "تم الحفظ.") }
        val customer = tokenOf("771234501", "Customer@2024")
        // A limit of 500 makes a customer's quote of 1000 fail with the DAILY_LIMIT code, even
        // though the platform limit is not reached.
        assertTrue(app.call("POST", "/wallet/transfers/quote", """{"account_no":"10000003","amount":1000}""", customer).contains("DAILY_LIMIT"))
    }

    @Test
    fun aLiftedLockoutIsGone() {
        val customer = tokenOf("771234501", "Customer@2024")
        val net = nourNet(app.call("GET", "/home-subscription/networks", token = customer))
        // Each of the five wrong-password attempts answers a fresh challenge by joining its "char"
        // values in order, so only the password fails and each try counts.
        repeat(5) {
            val challenge = app.call("GET", "/home-subscription/challenge", token = customer)
            val id = Regex("\"challenge_id\":\"([^\"]+)\"").find(challenge)!!.groupValues[1]
            val answer = Regex("\"char\":\"(.)\"").findAll(challenge).joinToString("") { it.groupValues[1] }
            app.call(
                "POST", "/home-subscription/sign-in",
                """{"network_id":"$net","username":"home1001","password":"wrong","challenge_id":"$id","challenge_answer":"$answer"}""", customer,
            )
        }
        app.openAdminConsole(compose)
        tap("الحظر")
        // The lockout row counts the five wrong attempts made above.
        app.settle(compose) { app.shown(compose, "شبكة النور · 5 محاولة خاطئة") }
        tap("رفع الحظر")
        app.settle(compose) { app.shown(compose, "رُفع الحظر عن home1001.") && app.shown(compose, "ما فيه حظر حالياً.") }
        // Once the lock is lifted, its row is gone, not just marked as lifted.
        assertFalse(app.shown(compose, "5 محاولة خاطئة"))
    }
}
