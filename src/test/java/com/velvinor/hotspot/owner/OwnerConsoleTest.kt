/*
 * Exercises the owner console end to end inside MainActivity at a fixed 400×880 dp screen, with
 * Compose actions for the UI and app.call for server-side setup and checks. Data tests such as the
 * finance one first create state over HTTP (a shop's order and PIN-paid purchase), then sign in
 * through the UI and read the figures. File saving and importing go through Robolectric's shadow
 * content resolver: a content URI is registered to an in-memory stream, the button opens the
 * system file screen, and answerFileScreen returns the URI as that screen's result, so the app
 * reads or writes the registered stream.
 */
package com.velvinor.hotspot.owner

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.velvinor.hotspot.testing.StandInApp
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The owner console from MainActivity, signed in as the seeded owner of `nour-net`. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h880dp")
class OwnerConsoleTest {
    @get:Rule(order = 0)
    val app = StandInApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * substring lets a row be tapped by part of its text, as with the card number in the usage
     * list; index picks among several rows with the same button.
     */
    private fun tap(text: String, substring: Boolean = false, index: Int = 0) {
        val node = compose.onAllNodes(hasText(text, substring = substring) and hasClickAction())[index]
        // The console's tabs and the dialogs' buttons are not in a scrolling list.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Exact whole-text match, unlike app.shown, so short figures such as "1" or "8" do not match
     * inside longer text.
     */
    private fun exact(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun openConsole() {
        app.signIn(compose, "733456702", "Owner@2024")
        app.settle(compose) { app.shown(compose, "الكروت المتاحة") }
    }

    private fun openPackages() {
        openConsole()
        tap("الباقات")
        app.settle(compose) { app.shown(compose, "باقة 5 جيجا") }
    }

    /**
     * The shadow resolver of the application context, which is what lets a test register streams
     * behind content URIs.
     */
    private val resolver get() = shadowOf(ApplicationProvider.getApplicationContext<Application>().contentResolver)

    /** Answers the file picker or the "save as" screen the app opened last with [uri]. */
    private fun answerFileScreen(uri: Uri) {
        // Takes the last activity started for a result, which is the file screen the preceding tap
        // opened, and answers it with RESULT_OK and the URI as the intent data; calling it before
        // that tap leaves nothing to answer.
        app.scenario!!.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    private fun ownerToken(): String {
        val login = app.call("POST", "/auth/login", """{"phone":"733456702","password":"Owner@2024"}""")
        return Regex("\"access_token\":\"([^\"]+)").find(login)!!.groupValues[1]
    }

    @Test
    fun theFinanceShowsASaleAtThePointOfSale() {
        // The seeded shop (PIN 1357) buys one 1 GB card from its account with nour-net: 200.00 less its 10 %.
        val login = app.call("POST", "/auth/login", """{"phone":"711223303","password":"Reseller@2024"}""")
        val shop = Regex("\"access_token\":\"([^\"]+)").find(login)!!.groupValues[1]
        // The first pkg_ id in the owner's package list is the one bought; the order is paid from
        // the shop's account, not its wallet.
        val pkg = Regex("\"id\":\"(pkg_\\d+)\"").find(app.call("GET", "/network-admin/packages", token = ownerToken()))!!.groupValues[1]
        val order = Regex("\"id\":\"(ord_\\d+)\"").find(app.call("POST", "/marketplace/orders", """{"package_id":"$pkg","quantity":1,"pay_from_account":true}""", shop))!!.groupValues[1]
        // Verifying the shop's PIN yields a payment token that the purchase must carry in the
        // X-Payment-Token header.
        val paid = Regex("\"payment_token\":\"([^\"]+)").find(app.call("POST", "/auth/pin/verify", """{"pin":"1357"}""", shop))!!.groupValues[1]
        app.call("POST", "/marketplace/orders/$order/purchase", "{}", shop, mapOf("X-Payment-Token" to paid))
        openConsole()
        tap("الشبكة")
        app.settle(compose) { app.shown(compose, "الحسابات المالية") }
        tap("الحسابات المالية")
        // One card sold makes up 100 % of the sales line; 200.00 less the shop's 10 % gives the
        // 180.00 asserted next as the owner's share.
        app.settle(compose) { app.shown(compose, "1 كرت · 100%") }
        assertTrue(exact("180.00") && app.shown(compose, "حصة صاحب الشبكة"))
    }

    @Test
    fun theOwnerSignsInToTheDashboardWithTheNetworksFigures() {
        openConsole()
        // Waits for the exact figure 8 so the dashboard's numbers have loaded before the
        // sold-cards label and the figures 1 and 2 are checked.
        app.settle(compose) { exact("8") }
        assertTrue(app.shown(compose, "الكروت المباعة") && exact("1") && exact("2"))
    }

    @Test
    fun aNewPackageIsListedAndCanBePutOffSale() {
        openPackages()
        tap("باقة جديدة")
        app.settle(compose) { exact("إضافة") }
        // The four values go into the first four text fields by position: the name, then three
        // numeric fields in the form's order.
        listOf("باقة 10 جيجا", "10", "30", "1500").forEachIndexed { i, v -> compose.onAllNodes(hasSetTextAction())[i].performTextInput(v) }
        tap("إضافة")
        app.settle(compose) { app.shown(compose, "أُضيفت باقة 10 جيجا.") }
        tap("تم")
        // 1500 is shown with a thousands separator and the currency word, so the list has reloaded
        // with the new package.
        app.settle(compose) { app.shown(compose, "1,500 ريال") }
        // The third stop-sale button; the message checked next names the new package, so this
        // index has to land on its row.
        tap("إيقاف البيع", index = 2)
        app.settle(compose) { app.shown(compose, "انوقف بيع باقة 10 جيجا") }
        assertTrue(app.call("GET", "/network-admin/packages", token = ownerToken()).contains("\"name\":\"باقة 10 جيجا\"") )
        // Beyond the name being listed, the lazy match ties the name to the first status after it,
        // which must be inactive.
        assertTrue(Regex("\"name\":\"باقة 10 جيجا\".*?\"status\":\"inactive\"").containsMatchIn(app.call("GET", "/network-admin/packages", token = ownerToken())))
    }

    @Test
    fun fiveGeneratedCardsAreShownAndSavedAsTextAndExcel() {
        openPackages()
        tap("توليد كروت")
        app.settle(compose) { exact("عدد الكروت") }
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("5")
        tap("توليد")
        app.settle(compose) { app.shown(compose, "تم توليد 5 كرت") }
        // Each generated card is one node with a username and password joined by two spaces, a dot
        // and two spaces; splitting on that gives the pairs used by both file checks.
        val shown = compose.onAllNodesWithText("  ·  ", substring = true).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text.split("  ·  ") }
        assertEquals(5, shown.size)

        val text = ByteArrayOutputStream()
        val textUri = Uri.parse("content://files.app/cards.txt")
        resolver.registerOutputStream(textUri, text)
        tap("حفظ كملف نصي")
        answerFileScreen(textUri)
        app.settle(compose) { app.shown(compose, "تم حفظ 5 كرت في ملف نصي.") }
        // The text file holds one card per line, username and password separated by one space, in
        // the order shown on screen.
        assertEquals(shown.map { it.joinToString(" ") }, text.toString(Charsets.UTF_8).trim().lines())

        tap("تم")
        val excel = ByteArrayOutputStream()
        val excelUri = Uri.parse("content://files.app/cards.xlsx")
        resolver.registerOutputStream(excelUri, excel)
        tap("حفظ كملف إكسل")
        answerFileScreen(excelUri)
        app.settle(compose) { app.shown(compose, "تم حفظ 5 كرت في ملف إكسل.") }
        // An xlsx file is a zip; the first sheet's XML is found by its entry name, and readBytes
        // then reads that current entry.
        val zip = ZipInputStream(ByteArrayInputStream(excel.toByteArray()))
        val sheet = generateSequence { zip.nextEntry }.first { it.name == "xl/worksheets/sheet1.xml" }.let { zip.readBytes().toString(Charsets.UTF_8) }
        // Each value must appear as the whole text of an element, hence the angle brackets on both
        // sides.
        shown.forEach { (username, password) -> assertTrue(sheet.contains(">$username<") && sheet.contains(">$password<")) }
    }

    /** Opens the import into «باقة 1 جيجا» and picks [content] as the file through [button]. */
    private fun pickImportFile(button: String, name: String, content: ByteArray) {
        openPackages()
        tap("استيراد كروت")
        app.settle(compose) { app.shown(compose, "استيراد كروت إلى باقة 1 جيجا") }
        val uri = Uri.parse("content://files.app/$name")
        // The file's bytes are served from memory through the registered URI once the picker is
        // answered.
        resolver.registerInputStream(uri, ByteArrayInputStream(content))
        tap(button)
        answerFileScreen(uri)
    }

    @Test
    fun threeCardsFromATextFileAreAddedToTheStock() {
        // Three lines of username and password separated by a space, so the preview counts 3
        // cards.
        pickImportFile("نصي", "cards.txt", "71001 1111\n71002 2222\n71003 3333\n".toByteArray())
        app.settle(compose) { app.shown(compose, "في الملف 3 كرت") }
        tap("استيراد 3 كرت")
        app.settle(compose) { app.shown(compose, "أُضيف 3 كرت إلى باقة 1 جيجا.") }
        val stock = app.call("GET", "/network-admin/stock", token = ownerToken())
        // 7 available after adding 3 means the 1 GB package held 4 before the import; the trailing
        // comma keeps 7 from matching 70 and up.
        assertTrue(Regex("\"name\":\"باقة 1 جيجا\".*?\"available\":7,").containsMatchIn(stock))
    }

    @Test
    fun aPdfWithNoCardsShowsTheParsersReason() {
        // A minimal PDF whose only text is a greeting, so the parser finds no card numbers;
        // ISO_8859_1 writes one byte per character.
        val pdf = "%PDF-1.4\n1 0 obj\n<< /Length 44 >>\nstream\nBT /F1 12 Tf 72 712 Td (Hello world) Tj ET\nendstream\nendobj\n%%EOF\n"
        pickImportFile("PDF", "cards.pdf", pdf.toByteArray(Charsets.ISO_8859_1))
        app.settle(compose) { app.shown(compose, "ما لقيت أرقام كروت داخل الملف.") }
    }

    @Test
    fun theSavedPortalHostIsReadBackAndItsFileResent() {
        openConsole()
        tap("الشبكة")
        app.settle(compose) { app.shown(compose, "عنوان صفحة الدخول") }
        tap("عنوان صفحة الدخول")
        app.settle(compose) { exact("nour.wifi") }
        assertTrue(app.shown(compose, "لم يُرسل الملف للراوتر بعد"))
        tap("إعادة إرسال الملف لمشتركيك")
        app.settle(compose) { app.shown(compose, "وصل الملف للراوتر ✓") }
        // Checks only that file_pushed_at now holds a value starting with 20, which an unsent
        // file's empty value would not.
        assertTrue(app.call("GET", "/network-admin/portal-host", token = ownerToken()).contains("\"file_pushed_at\":\"20"))
    }

    @Test
    fun cardUsageListsTheLinkedCardAndOpensItsHolders() {
        openConsole()
        tap("الشبكة")
        app.settle(compose) { app.shown(compose, "استهلاك الكروت") }
        tap("استهلاك الكروت")
        app.settle(compose) { app.shown(compose, "52005") }
        tap("52005", substring = true)
        // Opening the card's row must show its detail page with one linked device.
        app.settle(compose) { app.shown(compose, "تفصيل الكرت") && app.shown(compose, "عدد الأجهزة: 1") }
    }

    @Test
    fun theRouterPageShowsItsStatusAndSavesTheRadiusSecret() {
        openConsole()
        tap("الشبكة")
        app.settle(compose) { app.shown(compose, "ربط الميكروتيك") }
        tap("ربط الميكروتيك")
        app.settle(compose) { app.shown(compose, "راوتر النور الرئيسي") && exact("متصل") && app.shown(compose, "الراديوس غير مضبوط") }
        // The first text field on the router page is the RADIUS secret.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("s3cret99")
        tap("حفظ الراديوس")
        app.settle(compose) { app.shown(compose, "تم حفظ إعدادات الراديوس.") }
        tap("تم")
        // Once saved, the status line changes from not-configured to configured on port 1812.
        app.settle(compose) { app.shown(compose, "الراديوس مضبوط على المنفذ 1812") }
    }
}
