/*
 * Covers owner-managed points of sale and a shop's own point of sale inside MainActivity. Most
 * tests prepare money over HTTP with app.call (owner top-ups, shop deposits, resellers added with
 * margins), then act in the UI and verify amounts by reading the shop's balance or debt from its
 * own endpoint. Operations that move money go through the PIN pad, which pin drives after
 * openResellers has set the owner's PIN over the API. Tests that switch user on one device clear
 * SecureTokenStore first, so the next sign-in starts from a fresh login. Worked amounts start from
 * the seeded shop's 1,500.00 balance.
 */
package com.velvinor.hotspot.resellers

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.velvinor.hotspot.security.SecureTokenStore
import com.velvinor.hotspot.testing.StandInApp
import com.velvinor.hotspot.ui.AuthViewModel
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Resellers and points of sale from MainActivity, against the backend stand-in: the owner's shops
 * (733456702, network nour-net) and a shop's own point of sale.
 */
@RunWith(RobolectricTestRunner::class)
class ResellersTest {
    @get:Rule(order = 0)
    val app = StandInApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Matches part of the text and always scrolls; performScrollTo throws on nodes outside a
     * scrolling container.
     */
    private fun tap(text: String) =
        compose.onAllNodes(hasText(text, substring = true) and hasClickAction())[0].performScrollTo().performClick()

    /**
     * Polls until the text is on screen, failing the test if it never shows.
     */
    private fun settleOn(text: String) = app.settle(compose) { app.shown(compose, text) }

    /**
     * Exact text and no scroll, for tabs and dialog buttons that sit outside a scrolling list.
     */
    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()

    /** Presses the control whose text is exactly [text], scrolled into view first. */
    private fun press(text: String) =
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performScrollTo().performClick()

    /**
     * Logs in over HTTP and pulls access_token out with a regex; a failed login makes the !!
     * throw.
     */
    private fun token(phone: String, password: String): String {
        val login = app.call("POST", "/auth/login", """{"phone":"$phone","password":"$password"}""")
        return Regex("\"access_token\":\"([^\"]+)").find(login)!!.groupValues[1]
    }

    /**
     * The forgot-PIN link marks the pad as open; each digit is then pressed on the first clickable
     * node with exactly that digit's text.
     */
    private fun pin(digits: String) {
        settleOn("نسيت الرمز؟")
        digits.forEach { d -> compose.onAllNodes(hasText("$d") and hasClickAction())[0].performClick() }
    }

    /** The owner, with a payment PIN (1357), on the console's points of sale tab. */
    private fun openResellers() {
        // The owner's PIN must exist before money actions, which all ask for it through the pad.
        app.call("POST", "/auth/pin/set", """{"password":"Owner@2024","pin":"1357"}""", token("733456702", "Owner@2024"))
        app.signIn(compose, "733456702", "Owner@2024")
        settleOn("لوحة صاحب الشبكة")
        click("نقاط البيع")
        settleOn("إضافة نقطة بيع")
    }

    /** The shop's point of sale from Home's entrance card, on its account with nour-net. */
    private fun openPointOfSale(phone: String, password: String) {
        app.signIn(compose, phone, password)
        settleOn("حسابك مع شبكة النور")
        tap("حسابك مع شبكة النور")
        settleOn("اختر الشبكة")
    }

    /** The seeded shop's id on nour-net, and a top-up of [amount] recorded on it by the owner. */
    private fun ownerTopsUpTheSeededShop(amount: String): String {
        val owner = token("733456702", "Owner@2024")
        // Takes the first reseller id in the owner's list and records a cash receipt on it.
        val id = Regex("\"id\":\"(rsl_\\d+)\"").find(app.call("GET", "/network-admin/resellers", null, owner))!!.groupValues[1]
        app.call("POST", "/network-admin/resellers/$id/receipts", """{"direction":"in","amount":$amount,"method":"cash"}""", owner)
        return id
    }

    /**
     * Balance comes back as a string with two decimals, so callers compare against strings like
     * 1500.00.
     */
    private fun shopBalance(phone: String, password: String): String =
        Regex("\"balance\":\"([^\"]+)").find(app.call("GET", "/reseller/me", null, token(phone, password)))!!.groupValues[1]

    @Test
    fun ownerAddsTheSeededResellersPhoneAndTopsItUpAndItsPointOfSaleShowsIt() {
        // The seeded reseller sells for nour-net already; the owner adds its phone on sama-net.
        openResellers()
        click("الشبكة")
        settleOn("شبكاتي")
        tap("شبكاتي")
        settleOn("الشبكة الحالية")
        tap("شبكة سما")
        settleOn("لوحة صاحب الشبكة")
        click("نقاط البيع")
        settleOn("إضافة نقطة بيع")
        // The seeded reseller's phone is added on the second network, so after the PIN it is
        // listed there by name.
        tap("إضافة نقطة بيع")
        settleOn("رقم جوال البقالة")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("711223303")
        click("إضافة")
        pin("1357")
        settleOn("فارس ناصر العديني")
        tap("فارس ناصر العديني")
        settleOn("شحن رصيد")
        tap("شحن رصيد")
        settleOn("مراجعة العملية")
        // An empty amount shows the field's rule instead of the review.
        press("مراجعة العملية")
        settleOn("أدخل المبلغ.")
        // The amount field is the second-to-last text field, counted from the end so fields above
        // it do not shift the index.
        compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size.let { compose.onAllNodes(hasSetTextAction())[it - 2] }
            .performTextInput("500")
        press("مراجعة العملية")
        settleOn("تأكيد الشحن")
        press("تأكيد الشحن")
        settleOn("تم شحن الرصيد بنجاح")
        // The voucher: its document, to share.
        click("عرض السند")
        settleOn("سند شحن رصيد")
        assertTrue(app.shown(compose, "مشاركة السند"))
        // Printing hands the voucher to Android's print service (this host has none, and says so).
        compose.onNodeWithContentDescription("طباعة السند").performClick()
        // The print service leaves log lines under the PrintManager tag, which is taken as proof
        // that printing was handed over.
        app.settle(compose) { ShadowLog.getLogsForTag("PrintManager").isNotEmpty() }

        // The reseller signs in on this device: its point of sale on sama-net holds the 500.
        SecureTokenStore(ApplicationProvider.getApplicationContext(), Gson()).clear()
        // With the stored tokens cleared, this signs the reseller in; it now has accounts on two
        // networks.
        app.signIn(compose, "711223303", "Reseller@2024")
        settleOn("حساباتك مع 2 شبكات")
        tap("حساباتك مع 2 شبكات")
        settleOn("شبكة سما")
        // U+200E is the left-to-right mark that keeps the number's direction inside the Arabic
        // line.
        settleOn("رصيدك \u200E500")
    }

    @Test
    fun aCardSoldAtThePointOfSaleCostsItsPriceLessTheMarginAndTodaysStatementListsItWithADeposit() {
        val shop = token("711223303", "Reseller@2024")
        val id = Regex("\"id\":\"(rsl_\\d+)\"").find(app.call("GET", "/reseller/me", null, shop))!!.groupValues[1]
        // The shop deposits 1,000.00 into its account before buying.
        app.call("POST", "/reseller/accounts/$id/deposit", """{"amount":1000}""", shop)
        openPointOfSale("711223303", "Reseller@2024")
        tap("شبكة النور")
        settleOn("شراء كروت")
        tap("شراء كروت")
        settleOn("شبكة النور")
        tap("شبكة النور")
        settleOn("باقة 1 جيجا")
        tap("باقة 1 جيجا")
        settleOn("ادفع من حساب نقطة البيع")
        tap("ادفع من حساب نقطة البيع")
        pin("1357")
        settleOn("تم الشراء بنجاح")
        // 200.00 less the shop's 10 % margin, from 1,500.00 and the 1,000.00 deposited.
        assertEquals("2320.00", shopBalance("711223303", "Reseller@2024"))
        // Back at the point of sale, today's period statement (posStatement) holds the deposit and the sale.
        openTodaysStatement()
        settleOn("2 حركة في الفترة")
        assertTrue(app.shown(compose, "لك \u200E2,320"))
    }

    /** The app started again, on the point of sale's printable statement for today. */
    private fun openTodaysStatement() {
        // Launches the app again without signing in, reusing the stored session.
        app.launch()
        settleOn("حسابك مع شبكة النور")
        tap("حسابك مع شبكة النور")
        settleOn("اختر الشبكة")
        tap("شبكة النور")
        settleOn("كشف للطباعة")
        tap("كشف للطباعة")
        settleOn("طباعة / حفظ PDF")
        // Switches the statement's period to today.
        press("اليوم")
    }

    @Test
    fun cancellingARecentTopUpRestoresTheBalance() {
        ownerTopsUpTheSeededShop("500")
        openResellers()
        tap("بقالة العديني")
        settleOn("شحنته بالغلط؟")
        press("إلغاء")
        settleOn("إلغاء الشحن؟")
        click("إلغاء الحركة")
        pin("1357")
        settleOn("تم إلغاء الحركة")
        // Top-up of 500 then its cancellation: 1,500.00 + 500.00 − 500.00 = 1,500.00.
        assertEquals("1500.00", shopBalance("711223303", "Reseller@2024"))
    }

    @Test
    fun theShopRenamesItselfAndItsStatementForTodayListsTheTopUp() {
        ownerTopsUpTheSeededShop("500")
        openPointOfSale("711223303", "Reseller@2024")
        tap("شبكة النور")
        settleOn("بقالة العديني")
        tap("اسم محلك على إيصال الزبون")
        settleOn("اسم المحل")
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("بقالة النور")
        click("حفظ")
        settleOn("بقالة النور")
        tap("كشف للطباعة")
        settleOn("شحن من صاحب الشبكة")
        // The statement shows the balance after the owner's top-up: 1,500 + 500 = 2,000.
        assertTrue(app.shown(compose, "\u200E2,000"))
    }

    @Test
    fun theOwnerCollectsTheShopsDebtThroughTheFlow() {
        val owner = token("733456702", "Owner@2024")
        val id = Regex("\"id\":\"(rsl_\\d+)\"").find(app.call("GET", "/network-admin/resellers", null, owner))!!.groupValues[1]
        // Records 300 as a debt top-up, which collecting the same amount should clear.
        app.call("POST", "/network-admin/resellers/$id/receipts", """{"direction":"in","amount":300,"method":"debt"}""", owner)
        openResellers()
        tap("بقالة العديني")
        settleOn("استلمت من الدين")
        tap("استلمت من الدين")
        settleOn("استلام من الدين")
        compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size.let { compose.onAllNodes(hasSetTextAction())[it - 2] }
            .performTextInput("300")
        press("مراجعة العملية")
        settleOn("تأكيد الاستلام")
        press("تأكيد الاستلام")
        settleOn("تم تسجيل الاستلام بنجاح")
        val me = app.call("GET", "/reseller/me", null, token("711223303", "Reseller@2024"))
        // Debt must be back to 0.00 after collecting the full 300.
        assertEquals("0.00", Regex("\"debt\":\"([^\"]+)").find(me)!!.groupValues[1])
    }

    @Test
    fun theOwnerChangesTheShopsMarginOnItsTerms() {
        openResellers()
        tap("بقالة العديني")
        settleOn("حفظ التعديل")
        compose.onAllNodes(hasSetTextAction())[1].performScrollTo().performTextClearance()
        // The margin is the second text field on the shop's terms; it is cleared so 12 replaces
        // the old value.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("12")
        press("حفظ التعديل")
        pin("1357")
        settleOn("تم حفظ الشروط")
        val list = app.call("GET", "/network-admin/resellers", null, token("733456702", "Owner@2024"))
        assertTrue(list.contains("\"margin_percent\":12"))
    }

    @Test
    fun theOwnersStatementForTodayListsTheTopUpItsCancellationAndTheShopsSale() {
        val owner = token("733456702", "Owner@2024")
        val id = ownerTopsUpTheSeededShop("500")
        val report = app.call("GET", "/network-admin/resellers/report?reseller_id=$id", null, owner)
        // Takes the first entry id in the shop's report, which here is the top-up just made, and
        // cancels it.
        val topUp = Regex("\"id\":\"(rse_\\d+)\"").find(report)!!.groupValues[1]
        app.call("POST", "/network-admin/resellers/$id/entries/$topUp/cancel", "{}", owner)
        openPointOfSale("711223303", "Reseller@2024")
        tap("شبكة النور")
        settleOn("شراء كروت")
        tap("شراء كروت")
        settleOn("شبكة النور")
        tap("شبكة النور")
        settleOn("باقة 1 جيجا")
        tap("باقة 1 جيجا")
        settleOn("ادفع من حساب نقطة البيع")
        tap("ادفع من حساب نقطة البيع")
        pin("1357")
        settleOn("تم الشراء بنجاح")

        // The owner signs in on this device: the shop's page lists the sale.
        SecureTokenStore(ApplicationProvider.getApplicationContext(), Gson()).clear()
        openResellers()
        tap("بقالة العديني")
        settleOn("شراء كروت")
        press("تقرير المبيعات")
        // The shop's own report, beside the all-shops report on the page behind.
        app.settle(compose) { compose.onAllNodes(hasText("آخر الطلبات")).fetchSemanticsNodes().size == 2 }

        // Today's period (OwnerStatementFetcher): the top-up, its cancellation, the sale, and the
        // balance they leave (1,500.00 less 180.00).
        tap("كشف للطباعة")
        settleOn("طباعة / حفظ PDF")
        press("اليوم")
        settleOn("3 حركة في الفترة")
        assertTrue(app.shown(compose, "شحن رصيد (مدفوع)"))
        assertTrue(app.shown(compose, "إلغاء شحن بالخطأ"))
        // Top-up and cancellation cancel out, leaving 1,500.00 − 180.00 = 1,320.00.
        assertTrue(app.shown(compose, "لها \u200E1,320"))
    }

    @Test
    fun theOwnerWithdrawsFromTheShopsBalance() {
        openResellers()
        tap("بقالة العديني")
        settleOn("اخصم من رصيدها")
        tap("اخصم من رصيدها")
        settleOn("سحب من الرصيد")
        // Re-queries the last text field on each use, since the dialog is rebuilt between
        // attempts.
        val amount = { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size.let { compose.onAllNodes(hasSetTextAction())[it - 1] } }
        // More than the shop holds: the stand-in's refusal shows and the dialog stays.
        amount().performTextInput("2000")
        click("تنفيذ")
        pin("1357")
        // 2,000 exceeds the 1,500.00 balance, so the server refuses and the dialog stays open for
        // a new amount.
        settleOn("المبلغ أكبر من رصيدها")
        amount().performTextClearance()
        amount().performTextInput("200")
        click("تنفيذ")
        pin("1357")
        settleOn("تمت العملية.")
        // 1,500.00 − 200.00 = 1,300.00.
        assertEquals("1300.00", shopBalance("711223303", "Reseller@2024"))
    }

    @Test
    fun theOwnerSuspendsTheShop() {
        openResellers()
        tap("بقالة العديني")
        settleOn("حذف الموزع القوي")
        // Despite its label, this button suspends the shop: it shows as stopped and the server
        // reports its status as suspended.
        press("حذف الموزع القوي")
        settleOn("موقوفة")
        val me = app.call("GET", "/reseller/me", null, token("711223303", "Reseller@2024"))
        assertTrue(me.contains("\"status\":\"suspended\""))
    }

    @Test
    fun theShopDepositsFromItsWalletIntoItsAccount() {
        openPointOfSale("711223303", "Reseller@2024")
        tap("شبكة النور")
        settleOn("اشحن رصيدي من محفظتي")
        tap("اشحن رصيدي من محفظتي")
        settleOn("مراجعة العملية")
        compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size.let { compose.onAllNodes(hasSetTextAction())[it - 1] }
            .performTextInput("1000")
        press("مراجعة العملية")
        settleOn("تأكيد")
        press("تأكيد")
        settleOn("تمت العملية بنجاح")
        // 1,500.00 + 1,000.00 moved in from the wallet = 2,500.00.
        assertEquals("2500.00", shopBalance("711223303", "Reseller@2024"))
    }

    @Test
    fun theShopPaysACustomersHomeSubscriptionAtItsPriceLessTheSubscriptionMargin() {
        // The customer's phone becomes a shop of nour-net with a 5 % subscription margin, and 12,000.00.
        val owner = token("733456702", "Owner@2024")
        // Adds the phone as a shop with a 10 % card margin and a separate 5 % subscription margin,
        // then tops it up with 12,000.00.
        val added = app.call("POST", "/network-admin/resellers", """{"phone":"771234501","margin_percent":10,"subscription_margin_percent":5}""", owner)
        val id = Regex("\"id\":\"(rsl_\\d+)\"").find(added)!!.groupValues[1]
        app.call("POST", "/network-admin/resellers/$id/receipts", """{"direction":"in","amount":12000,"method":"cash"}""", owner)
        openPointOfSale("771234501", "Customer@2024")
        tap("شبكة النور")
        settleOn("تسديد اشتراك منزلي")
        tap("تسديد اشتراك منزلي")
        settleOn("اختر شبكتك")
        tap("اختر شبكتك")
        settleOn("شبكة متاحة للاشتراك المنزلي")
        click("شبكة النور")
        app.settle(compose) { !app.shown(compose, "اختر شبكتك") }
        var answer = ""
        // Polls the view model until the subscription challenge's glyphs exist, then joins their
        // characters to get the answer typed into the third field.
        app.settle(compose) {
            app.scenario!!.onActivity { activity ->
                val challenge = ViewModelProvider(activity)[AuthViewModel::class.java].state.subscriptionChallenge
                answer = challenge?.glyphs?.joinToString("") { it.char }.orEmpty()
            }
            answer.isNotEmpty()
        }
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("home1001")
        fields[1].performTextInput("Home@1001")
        fields[2].performTextInput(answer)
        press("دخول")
        settleOn("تجديد منزلي 100 جيجا")
        press("تجديد منزلي 100 جيجا")
        // 12,000.00 less the shop's 5 %, from the shop's account.
        settleOn("سيُخصم 11400.00 ريال من حساب نقطة البيع.")
        click("تأكيد التجديد")
        settleOn("وخُصم 11400.00 ريال")
        // 12,000.00 − 11,400.00 = 600.00 remains on the shop's account.
        assertEquals("600.00", shopBalance("771234501", "Customer@2024"))
        // The renewal stands on the shop's account after the top-up: today runs from 0 to 600.00.
        openTodaysStatement()
        settleOn("2 حركة في الفترة")
        assertTrue(app.shown(compose, "تجديد منزلي 100 جيجا · home1001"))
        assertTrue(app.shown(compose, "لك \u200E600"))
        // The balance is in the shop's favour, so the owes line must not appear.
        assertFalse(app.shown(compose, "عليك"))
    }
}
