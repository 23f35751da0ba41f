/*
 * Drives the marketplace UI from sign-in through the StandInApp rule's backend, and uses a plain
 * HttpURLConnection client on the same API to prepare accounts and check server state. The tests
 * cover search and the favourites filter, a two-card wallet purchase that must first create a
 * payment PIN, a purchase refused for low balance, and the purchase history. The StandInApp rule
 * (order 0) must be in place before the compose rule (order 1); settle and shown come from it and
 * are used to wait for text between steps. Accounts and balances are checked through the API after
 * the UI acts, so a result counts only once the server agrees.
 */
package com.velvinor.hotspot.marketplace

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velvinor.hotspot.testing.StandInApp
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The marketplace from MainActivity against the backend stand-in: networks, buying, history. */
@RunWith(RobolectricTestRunner::class)
class MarketplaceTest {
    @get:Rule(order = 0)
    val app = StandInApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun click(text: String) {
        val node = compose.onAllNodes(hasText(text) and hasClickAction())[0]
        // performScrollTo throws when the node is not inside a scrollable container; that case is
        // ignored and the node is clicked in place.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun openMarketplace(phone: String, password: String) {
        app.signIn(compose, phone, password)
        app.settle(compose) { compose.onAllNodesWithContentDescription("الخدمات").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("الخدمات")[0].performClick()
        app.settle(compose) { app.shown(compose, "شراء كرت") }
        click("شراء كرت")
        // Waits for two known networks, so that later clicks find both rows.
        app.settle(compose) { app.shown(compose, "شبكة النور") && app.shown(compose, "شبكة سما") }
    }

    /** Another client's JSON request; answers the envelope's data. */
    private fun request(path: String, body: String?, token: String? = null, paymentToken: String? = null): JsonObject {
        val http = URL(app.apiBase + path).openConnection() as HttpURLConnection
        // A null body means GET; anything else is sent as a JSON POST.
        http.requestMethod = if (body == null) "GET" else "POST"
        http.setRequestProperty("Content-Type", "application/json")
        token?.let { http.setRequestProperty("Authorization", "Bearer $it") }
        paymentToken?.let { http.setRequestProperty("X-Payment-Token", it) }
        if (body != null) {
            http.doOutput = true
            http.outputStream.use { it.write(body.toByteArray()) }
        }
        // For statuses of 400 and above the body comes from the error stream; the function still
        // returns the envelope's data member.
        val text = (if (http.responseCode < 400) http.inputStream else http.errorStream).bufferedReader().use { it.readText() }
        return JsonParser.parseString(text).asJsonObject.getAsJsonObject("data")
    }

    /** Signs [phone] in as another client and gives the account the payment PIN 1357. */
    private fun withPin(phone: String, password: String): String {
        val token = request("auth/login", """{"phone":"$phone","password":"$password"}""")["access_token"].asString
        // Setting a PIN needs the account password, along with the token that has just been
        // issued.
        request("auth/pin/set", """{"password":"$password","pin":"1357"}""", token)
        return token
    }

    private fun enterPin() {
        // Both texts must be on screen: the purchase-confirm PIN screen and its forgot-PIN link,
        // which the PIN-creation screens do not show.
        app.settle(compose) { app.shown(compose, "تأكيد الشراء") && app.shown(compose, "نسيت الرمز؟") }
        "1357".forEach { click(it.toString()) }
    }

    @Test
    fun searchFindsANetworkAndTheFavouritesFilterKeepsTheFavourite() {
        openMarketplace("771234501", "Customer@2024")
        // The first text field is the search box; typing a name must hide the other network.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("سما")
        app.settle(compose) { app.shown(compose, "شبكة سما") && !app.shown(compose, "شبكة النور") }
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("")
        app.settle(compose) { app.shown(compose, "شبكة النور") && app.shown(compose, "شبكة سما") }
        // The first row is شبكة النور.
        compose.onAllNodes(hasContentDescription("إضافة إلى المفضلة"))[0].performClick()
        // Exactly one remove-from-favourites button means exactly one favourite.
        app.settle(compose) { compose.onAllNodes(hasContentDescription("إزالة من المفضلة")).fetchSemanticsNodes().size == 1 }
        click("المفضلة")
        app.settle(compose) { app.shown(compose, "شبكة النور") && !app.shown(compose, "شبكة سما") }
    }

    @Test
    fun buyingTwoCardsPaysFromTheWalletShowsBothCardsAndListsThePurchase() {
        openMarketplace("771234501", "Customer@2024")
        click("شبكة النور")
        app.settle(compose) { app.shown(compose, "باقة 5 جيجا") }
        click("باقة 5 جيجا")
        app.settle(compose) { app.shown(compose, "ادفع من المحفظة") }
        // One press of the increase button takes the quantity from 1 to 2, so the total becomes
        // 1600.00, which is 800 per card.
        compose.onNodeWithContentDescription("زيادة").performClick()
        app.settle(compose) { app.shown(compose, "1600.00 ريال") }
        click("ادفع من المحفظة")
        // No PIN yet: the gate has one made first (the account's password, the PIN twice), then asks for it.
        app.settle(compose) { app.shown(compose, "إنشاء رمز شخصي") }
        // The password field is the last text field on the PIN-creation screen, so its index is
        // the field count minus one.
        compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size.let { compose.onAllNodes(hasSetTextAction())[it - 1] }
            .performTextInput("Customer@2024")
        click("متابعة")
        app.settle(compose) { app.shown(compose, "اختر رمز جديد") }
        "1357".forEach { click(it.toString()) }
        app.settle(compose) { app.shown(compose, "أكّد الرمز") }
        "1357".forEach { click(it.toString()) }
        // After the PIN is created, the purchase still asks for it once more.
        enterPin()
        app.settle(compose) { app.shown(compose, "تم الشراء بنجاح") }
        // Each card shows its own user name and password, so both lines for both cards must
        // appear.
        assertTrue(app.shown(compose, "اسم المستخدم: 52001") && app.shown(compose, "كلمة المرور: 8420"))
        assertTrue(app.shown(compose, "اسم المستخدم: 52002") && app.shown(compose, "كلمة المرور: 8421"))
        val token = request("auth/login", """{"phone":"771234501","password":"Customer@2024"}""")["access_token"].asString
        // The server balance is checked through the API: 10,900.00 after a 1,600 purchase means
        // the account held 12,500.00 before and nothing else was charged.
        assertEquals("10900.00", request("wallet", null, token).getAsJsonObject("wallet")["balance"].asString)
        // The purchase is among the wallet's transactions and in «العمليات».
        app.launch()
        app.settle(compose) { app.shown(compose, "رصيد المحفظة") }
        // The wallet row's text includes the balance, so a substring match is needed to find it.
        compose.onAllNodes(hasText("رصيد المحفظة", substring = true) and hasClickAction())[0].performScrollTo().performClick()
        app.settle(compose) { app.shown(compose, "شراء 2 كرت باقة 5 جيجا") }
        app.launch()
        app.settle(compose) { compose.onAllNodesWithContentDescription("الخدمات").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("الخدمات")[0].performClick()
        app.settle(compose) { app.shown(compose, "العمليات") }
        click("العمليات")
        app.settle(compose) { app.shown(compose, "شراء 2 كرت باقة 5 جيجا") }
    }

    @Test
    fun tooLittleInTheWalletShowsTheServersMessageAndTakesNothing() {
        // The reseller's wallet holds 3,000; four 5 GB cards cost 3,200.
        val token = withPin("711223303", "Reseller@2024")
        openMarketplace("711223303", "Reseller@2024")
        click("شبكة النور")
        app.settle(compose) { app.shown(compose, "باقة 5 جيجا") }
        click("باقة 5 جيجا")
        app.settle(compose) { app.shown(compose, "ادفع من المحفظة") }
        // Three presses take the quantity from 1 to 4: four cards at 800 each is 3,200, over the
        // 3,000 in the wallet.
        repeat(3) { compose.onNodeWithContentDescription("زيادة").performClick() }
        app.settle(compose) { app.shown(compose, "3200.00 ريال") }
        click("ادفع من المحفظة")
        enterPin()
        app.settle(compose) { app.shown(compose, "رصيد محفظتك لا يكفي") }
        // The refused purchase must leave the balance exactly as it was.
        assertEquals("3000.00", request("wallet", null, token).getAsJsonObject("wallet")["balance"].asString)
    }

    @Test
    fun historyListsTheOrderAndOpensItsCards() {
        val token = withPin("771234501", "Customer@2024")
        val network = request("marketplace/networks", null, token).getAsJsonArray("networks")[0].asJsonObject["id"].asString
        val pkg = request("marketplace/networks/$network/packages", null, token).getAsJsonArray("packages")[0].asJsonObject
        val order = request("marketplace/orders", """{"package_id":"${pkg["id"].asString}","quantity":1}""", token)
            .getAsJsonObject("order")["id"].asString
        // Verifying the PIN returns a payment token, which the purchase call needs in the
        // X-Payment-Token header.
        val paid = request("auth/pin/verify", """{"pin":"1357"}""", token)["payment_token"].asString
        request("marketplace/orders/$order/purchase", "{}", token, paid)

        openMarketplace("771234501", "Customer@2024")
        compose.onNodeWithContentDescription("مشترياتي").performClick()
        app.settle(compose) { app.shown(compose, "شبكة النور · باقة 1 جيجا") }
        // The history shows the order number as the last 8 characters of the order id, in upper
        // case.
        assertTrue(app.shown(compose, "رقم الطلب ${order.takeLast(8).uppercase()}") && app.shown(compose, "مشاركة الإيصال"))
        click("عرض الكروت")
        app.settle(compose) { app.shown(compose, "اسم المستخدم: 41001") && app.shown(compose, "كلمة المرور: 7310") }
    }
}
