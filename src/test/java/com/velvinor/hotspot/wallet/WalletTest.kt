package com.velvinor.hotspot.wallet

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.velvinor.hotspot.MainActivity
import com.velvinor.hotspot.testing.StandInApp
import java.io.ByteArrayInputStream
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The wallet from MainActivity, against the backend stand-in with its seeded users. The screen is a
 * phone's height, so the PIN pad's lower keys are on it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h880dp")
class WalletTest {
    @get:Rule(order = 0)
    val app = StandInApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Clicks the first clickable node whose text contains [text], scrolling it into view first.
     * Because the match is on a substring, any longer label that includes the text also counts.
     */
    private fun tap(text: String) {
        compose.onAllNodes(hasText(text, substring = true) and hasClickAction())[0].performScrollTo().performClick()
    }

    /** Signs the customer in and opens the wallet from Home's balance card. */
    private fun openWallet(c: ComposeTestRule = compose) {
        app.signIn(c, "771234501", "Customer@2024")
        app.settle(c) { app.shown(c, "رصيد المحفظة") }
        tap("رصيد المحفظة")
        // The seeded top-up TP-1000 appearing in the list marks the wallet as loaded.
        app.settle(c) { app.shown(c, "شحن TP-1000") }
    }

    /** The customer's payment PIN, made as another client would (the seeded customer has none). */
    @Before
    fun customerHasAPin() {
        // The PIN is set with the account password over the API, and later tests enter 2580 on the
        // pad or send it in calls.
        app.call("POST", "/auth/pin/set", """{"password":"Customer@2024","pin":"2580"}""", customerToken())
    }

    @Test
    fun walletShowsBalanceAccountAndTransactionsByDirection() {
        openWallet()
        // The seeded balance of 12,500 and account number 10000001 must both show before the list
        // is checked.
        app.settle(compose) { app.shown(compose, "12,500") && app.shown(compose, "10000001") }
        assert(app.shown(compose, "شحن TP-0990"))
        // The other direction's tab has no entries for the seeded customer, so the empty-state
        // text appears and TP-1000 leaves the screen.
        tap("المصروف")
        app.settle(compose) { app.shown(compose, "لا توجد عمليات بعد.") }
        assertFalse(app.shown(compose, "شحن TP-1000"))
    }

    /** From the wallet to a quote for [amount] to the reseller's account (10000003). */
    private fun quoteTransfer(amount: String) {
        openWallet()
        tap("تحويل")
        app.settle(compose) { app.shown(compose, "المتاح اليوم") }
        // The account number goes into the first text field, and the amount later goes into the
        // second.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("10000003")
        tap("متابعة")
        app.settle(compose) { app.shown(compose, "مراجعة التحويل") }
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(amount)
        tap("مراجعة التحويل")
    }

    @Test
    fun transferMovesBalanceOnBothSidesWithTheFeeAndShowsTheReceipt() {
        quoteTransfer("100")
        app.settle(compose) { app.shown(compose, "تأكيد التحويل") && app.shown(compose, "فارس ناصر العديني") }
        // The quote for 100 shows a fee of 50.
        assertTrue(app.shown(compose, "50 ريال"))
        tap("تأكيد التحويل")
        // The PIN goes in next. Each digit of 2580 is tapped by exact text, so a key matches only
        // a node whose whole text is that digit and never an amount containing it.
        app.settle(compose) { app.shown(compose, "ريال إلى فارس") }
        "2580".forEach { d -> compose.onAllNodes(hasText("$d") and hasClickAction())[0].performClick() }
        app.settle(compose) { app.shown(compose, "مشاركة السند") }
        assertTrue(app.shown(compose, "TR-100001"))
        compose.onNodeWithContentDescription("إغلاق").performClick()
        // 12,500 minus the 100 sent and the 50 fee leaves 12,350.
        app.settle(compose) { app.shown(compose, "12,350") }
        val login = app.call("POST", "/auth/login", """{"phone":"711223303","password":"Reseller@2024"}""")
        val token = Regex("\"access_token\":\"([^\"]+)").find(login)!!.groupValues[1]
        // The reseller receives the 100 without the fee and ends at 3100.00, which means its
        // balance was 3000.00 before.
        assertTrue(app.call("GET", "/wallet", token = token).contains("\"balance\":\"3100.00\""))
    }

    @Test
    fun transferOverTheBalanceWithTheFeeShowsTheServersMessage() {
        // 12,460 is within the 12,500 balance by 40, so only a fee over 40 makes the transfer
        // fail. The expected text is the server's message, and the confirm step must not appear.
        quoteTransfer("12460")
        app.settle(compose) { app.shown(compose, "لا يكفي للمبلغ مع العمولة") }
        assertFalse(app.shown(compose, "تأكيد التحويل"))
    }

    @Test
    fun transferToAnUnknownAccountIsRefusedAtTheCheck() {
        openWallet()
        tap("تحويل")
        app.settle(compose) { app.shown(compose, "المتاح اليوم") }
        // No account has this number, so the check step refuses it and the review screen never
        // opens.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("10000999")
        tap("متابعة")
        app.settle(compose) { app.shown(compose, "لا يوجد حساب بهذا الرقم.") }
        assertFalse(app.shown(compose, "مراجعة التحويل"))
    }

    /** The customer's token, as another client of the stand-in signs in. */
    private fun customerToken(): String {
        val login = app.call("POST", "/auth/login", """{"phone":"771234501","password":"Customer@2024"}""")
        return Regex("\"access_token\":\"([^\"]+)").find(login)!!.groupValues[1]
    }

    @Test
    fun statementForThisMonthListsTheEntries() {
        val token = customerToken()
        // A real transfer is made over the API first so that the statement has entries. The
        // quote's id and the PIN from @Before go into the transfer call.
        val quote = app.call("POST", "/wallet/transfers/quote", """{"account_no":"10000003","amount":"100"}""", token)
        val quoteId = Regex("\"quote_id\":\"([^\"]+)").find(quote)!!.groupValues[1]
        app.call("POST", "/wallet/transfers", """{"quote_id":"$quoteId","pin":"2580","idempotency_key":"k1"}""", token)
        openWallet()
        tap("كشف حساب")
        app.settle(compose) { app.shown(compose, "إصدار الكشف") }
        tap("إصدار الكشف")
        // Either text counts as the PIN prompt being open. The digits are then tapped as in the
        // transfer test.
        app.settle(compose) { app.shown(compose, "نسيت") || app.shown(compose, "إصدار كشف الحساب") }
        "2580".forEach { d -> compose.onAllNodes(hasText("$d") and hasClickAction())[0].performClick() }
        app.settle(compose) { app.shown(compose, "ملخص الفترة") }
        // Each entry reads as one sentence (its description first).
        listOf("تحويل صادر", "عمولة تحويل").forEach {
            // The one transfer must produce two entries, the outgoing transfer and its fee. Each
            // one is found by a content description that contains its text.
            assertTrue(compose.onAllNodesWithContentDescription(it, substring = true).fetchSemanticsNodes().isNotEmpty())
        }
    }

    /**
     * A content URI with no provider in the app behind it, so serveReceipt registers data for it.
     */
    private val receipt = Uri.parse("content://bank.app/receipts/7")

    /** A PNG receipt at [receipt], as another app's provider would serve it. */
    private fun serveReceipt() {
        // Bytes that begin the way a PNG file does, padded with 64 zero bytes.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10) + ByteArray(64)
        // Robolectric's shadow content resolver hands back this stream when the URI is opened.
        shadowOf(ApplicationProvider.getApplicationContext<Application>().contentResolver)
            .registerInputStream(receipt, ByteArrayInputStream(png))
    }

    @Test
    fun receiptSharedIntoTheAppOpensTheTopUpWithIt() {
        app.signIn(compose, "771234501", "Customer@2024")
        app.settle(compose) { app.shown(compose, "رصيد المحفظة") }
        // The receipt is served after sign-in and before the share intent that reads it.
        serveReceipt()
        val context = ApplicationProvider.getApplicationContext<Application>()
        // An ACTION_SEND for image/png is addressed to MainActivity by class name, with the
        // receipt in EXTRA_STREAM, as a share sheet delivers it.
        app.launch(
            Intent(Intent.ACTION_SEND).setClassName(context, MainActivity::class.java.name)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, receipt),
        )
        app.settle(compose) { app.shown(compose, "تم إرفاق السند تلقائياً") }
        // The attachment appears under a name the app chooses, not under the URI's last segment.
        assertTrue(app.shown(compose, "سند التحويل.png"))
    }

    @Test
    fun topUpWithAPickedReceiptWantsTheAmountThenShowsThePendingRequest() {
        openWallet()
        tap("شحن الرصيد")
        app.settle(compose) { app.shown(compose, "الكريمي") }
        tap("حوّلت، التالي")
        app.settle(compose) { app.shown(compose, "اضغط لإرفاق السند") }
        // The receipt is served before the attach tap, so the URI resolves when the picker's
        // result arrives.
        serveReceipt()
        tap("اضغط لإرفاق السند")
        // The attach tap starts a picker for its result. The shadow takes that started intent and
        // answers it with RESULT_OK and the receipt URI, as a picker returns a chosen file.
        app.scenario!!.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(receipt))
        }
        app.settle(compose) { app.shown(compose, "receipt.jpg") }
        tap("التالي")
        app.settle(compose) { app.shown(compose, "كم حوّلت") }
        // Pressing next with no amount entered brings up the hint to type the amount as it appears
        // on the receipt.
        tap("التالي")
        app.settle(compose) { app.shown(compose, "اكتب المبلغ كما هو في السند.") }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("5000")
        // The second text field takes the sender's name.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("علي محمد")
        tap("التالي")
        app.settle(compose) { app.shown(compose, "راجع طلبك") }
        tap("إرسال الطلب")
        // The submitted request appears in the list as TP-1001, awaiting review.
        app.settle(compose) { app.shown(compose, "طلب شحن TP-1001") && app.shown(compose, "بانتظار المراجعة") }
    }

    @Test
    fun topUpRequestOpensInItsSheetWithItsStatus() {
        val token = customerToken()
        // The request is created with key t1 before the wallet is opened, so the list already
        // holds it.
        val form = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("payment_method_id", "pm_kuraimi").addFormDataPart("amount", "5000")
            .addFormDataPart("idempotency_key", "t1")
            .addFormDataPart("receipt", "r.png", okhttp3.RequestBody.create(null, ByteArray(16) { 1 }))
            .build()
        val created = okhttp3.OkHttpClient().newCall(
            okhttp3.Request.Builder().url(app.apiBase + "wallet/topup-requests").header("Authorization", "Bearer $token").post(form).build(),
        ).execute().use { it.body!!.string() }
        assertTrue(created.contains("\"status\":\"pending\""))
        openWallet()
        tap("طلب شحن TP-1001")
        app.settle(compose) { app.shown(compose, "طريقة الإيداع") }
        assertTrue(app.shown(compose, "بنك الكريمي") && app.shown(compose, "بانتظار المراجعة"))
    }

    /** A top-up request of 5000 with a receipt, as the customer's app sends it; the stand-in's answer. */
    private fun requestTopUp(token: String): String {
        // Uses the same form as the other tests, with key t2. It returns the raw JSON so that
        // callers can extract the id.
        val form = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("payment_method_id", "pm_kuraimi").addFormDataPart("amount", "5000")
            .addFormDataPart("idempotency_key", "t2")
            .addFormDataPart("receipt", "r.png", okhttp3.RequestBody.create(null, ByteArray(16) { 1 }))
            .build()
        return okhttp3.OkHttpClient().newCall(
            okhttp3.Request.Builder().url(app.apiBase + "wallet/topup-requests").header("Authorization", "Bearer $token").post(form).build(),
        ).execute().use { it.body!!.string() }
    }

    @Test
    fun aPlatformAdminsApprovalReachesTheOpenRequestSheetAndTheBalance() {
        val id = Regex("\"id\":\"([^\"]+)").find(requestTopUp(customerToken()))!!.groupValues[1]
        openWallet()
        tap("طلب شحن TP-1001")
        // The sheet is open before the approval, so the change can only reach it through the
        // sheet's own refresh.
        app.settle(compose) { app.shown(compose, "طريقة الإيداع") }
        val login = app.call("POST", "/auth/login", """{"phone":"700998804","password":"Admin@2024"}""")
        val admin = Regex("\"access_token\":\"([^\"]+)").find(login)!!.groupValues[1]
        // The approval goes straight to the API with the admin's token, and its reply must carry
        // the approved status.
        assertTrue(app.call("POST", "/platform/topup-requests/$id/approve", "{}", admin).contains("\"status\":\"approved\""))
        // The open sheet asks again every 6 seconds of the effects' clock.
        compose.mainClock.advanceTimeBy(6_500)
        // Advancing 6,500 ms passes one 6-second refresh, after which the sheet shows the
        // approval.
        app.settle(compose) { app.shown(compose, "تمت الموافقة") }
        compose.onNodeWithContentDescription("إغلاق").performClick()
        // 12,500 plus the approved 5,000 gives 17,500.
        app.settle(compose) { app.shown(compose, "17,500") }
    }

    @Test
    fun aClosedRequestLeavesTheListOnceTheRemovalIsConfirmed() {
        val id = Regex("\"id\":\"([^\"]+)").find(requestTopUp(customerToken()))!!.groupValues[1]
        val login = app.call("POST", "/auth/login", """{"phone":"700998804","password":"Admin@2024"}""")
        // The request is approved before the wallet opens, so its sheet offers deletion.
        app.call("POST", "/platform/topup-requests/$id/approve", "{}", Regex("\"access_token\":\"([^\"]+)").find(login)!!.groupValues[1])
        openWallet()
        tap("طلب شحن TP-1001")
        app.settle(compose) { app.shown(compose, "حذف الطلب") }
        tap("حذف الطلب")
        app.settle(compose) { app.shown(compose, "حذف بالكامل") }
        // The confirming button in the removal prompt is clicked without scrolling first.
        compose.onAllNodes(hasText("حذف بالكامل") and hasClickAction())[0].performClick()
        // The request leaves the list while the balance stays at 17,500, so the removal does not
        // take back the credit.
        app.settle(compose) { !app.shown(compose, "طلب شحن TP-1001") && app.shown(compose, "17,500") }
    }
}
