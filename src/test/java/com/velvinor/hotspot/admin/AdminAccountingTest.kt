/*
 * Runs the admin console's accounting screens from MainActivity against StandInApp, signed in as
 * the seeded admin, in a tall 400×880 dp window. `tap`, `type` and `texts` find nodes by the text
 * they show. `customerBalance` checks each step's effect through the API instead of the UI.
 * `openAccounting` is the shared start of all three tests, which then check a journal entry and
 * its reversal, a profit withdrawal and its cancellation, and a full settlement, each against the
 * seeded amounts: a 12,500.00 wallet and a 50,000.00 profit.
 */
package com.velvinor.hotspot.admin

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.velvinor.hotspot.testing.StandInApp
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The console's accounting and the platform's profit from MainActivity, as the seeded admin, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h880dp")
class AdminAccountingTest {
    @get:Rule(order = 0)
    val app = StandInApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val zone = TimeZone.getDefault()

    /** The stand-in counts days in Aden, as a phone there does: the ranges' days are Aden's here too. */
    @Before
    fun aPhoneInAden() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Aden"))

    @After
    fun backToTheMachinesZone() = TimeZone.setDefault(zone)

    /**
     * Takes the first clickable node whose text matches exactly and scrolls it into view before
     * clicking.
     */
    private fun tap(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performScrollTo().performClick()
    }

    /**
     * Fields are found by their placeholder. Several fields can share one, such as "0", and the
     * first in semantics order is the one used.
     */
    private fun type(placeholder: String, value: String) {
        compose.onAllNodes(hasSetTextAction() and hasText(placeholder))[0].performScrollTo().performTextInput(value)
    }

    /**
     * Flattens every Text value on the screen into a list, so callers can match a whole string
     * instead of a substring.
     */
    private fun texts() = compose.onAllNodes(SemanticsMatcher("text") { SemanticsProperties.Text in it.config })
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /**
     * Signs the customer in over the API on each call and pulls the token and the balance out by
     * regex; a missing match throws and fails the test.
     */
    private fun customerBalance(): String {
        val login = app.call("POST", "/auth/login", """{"phone":"771234501","password":"Customer@2024"}""")
        val token = Regex("\"access_token\":\"([^\"]+)").find(login)!!.groupValues[1]
        return Regex("\"balance\":\"([^\"]+)").find(app.call("GET", "/wallet", token = token))!!.groupValues[1]
    }

    /** The admin signs in, passes the 2FA gate and opens «المال» › «المحاسبة». */
    private fun openAccounting() {
        app.openAdminConsole(compose)
        compose.onAllNodes(hasText("المال") and hasClickAction())[0].performClick()
        // Exact match, because a substring check would also match longer labels that contain this
        // word.
        app.settle(compose) { texts().contains("المحاسبة") }
        tap("المحاسبة")
        app.settle(compose) { app.shown(compose, "صافي النقد") }
    }

    /** The journal's count of entries, under its totals («N قيد»). */
    private fun journalCount() = texts().firstNotNullOf { Regex("^(\\d+) قيد$").find(it) }.groupValues[1].toInt()

    @Test
    fun anEntryPostedShowsInTheJournalAndReversingItAddsTheReverseEntry() {
        openAccounting()
        tap("سجل العمليات")
        // Either the seeded entry #2 is listed or the journal is empty; both count as loaded.
        app.settle(compose) { app.shown(compose, "#2 · شحن") || app.shown(compose, "ما في قيود") }
        // Baseline count, so the later checks do not depend on how many entries were seeded.
        val count = journalCount()
        tap("قيد جديد")
        type("رقم الهاتف أو الاسم أو رقم الحساب", "771234501")
        app.settle(compose) { app.shown(compose, "علي محمد الصبري") }
        tap("علي محمد الصبري")
        // A chip scrolls its own row only: the page is scrolled to the field under the chips first.
        compose.onAllNodes(hasText("السبب"))[0].performScrollTo()
        tap("سحب نقدي")
        // The amount is the first field with the "0" placeholder.
        type("0", "150")
        type("مثلاً: رسوم خدمة الشهر", "سلّمته نقداً")
        tap("مراجعة القيد")
        app.settle(compose) { app.shown(compose, "يخصم من محفظته") }
        tap("تأكيد وتسجيل")
        // The new entry is #3 and the count rises by one; a 150 withdrawal takes the wallet from
        // 12,500.00 to 12,350.00.
        app.settle(compose) { app.shown(compose, "#3 · سحب نقدي") && journalCount() == count + 1 }
        assertTrue(customerBalance() == "12350.00")

        tap("#3 · سحب نقدي")
        tap("عكس القيد")
        type("مثلاً: قيد بالغلط", "قيد بالغلط")
        tap("تأكيد العكس")
        // The reversal counts among the entries above the list.
        app.settle(compose) { app.shown(compose, "#4 · عكس قيد") && app.shown(compose, "عُكس بالقيد #4") && journalCount() == count + 2 }
        // Reversing entry #3 restores the original 12,500.00.
        assertTrue(customerBalance() == "12500.00")
    }

    @Test
    fun aWithdrawalFromTheProfitLowersWhatIsLeftAndCancellingItRestoresIt() {
        openAccounting()
        // The profit starts at 50,000.00; a withdrawal of 2000 leaves 48,000.00, and cancelling it
        // brings back 50,000.00.
        app.settle(compose) { app.shown(compose, "50,000.00") }
        tap("أرباح المنصة")
        app.settle(compose) { app.shown(compose, "المتبقي لك") }
        tap("سحب من الأرباح")
        app.settle(compose) { app.shown(compose, "تسجيل السحب") }
        type("0", "2000")
        tap("تسجيل السحب")
        app.settle(compose) { app.shown(compose, "تم تسجيل سحب 2000.00 من أرباح المنصة.") && app.shown(compose, "48,000.00") }

        tap("نقداً")
        type("مثلاً: سجلته بالغلط", "سجلته بالغلط")
        tap("إلغاء السحب")
        // Waiting for 48,000.00 to disappear proves the total was recomputed after the
        // cancellation.
        app.settle(compose) { app.shown(compose, "ملغي: سجلته بالغلط") && !app.shown(compose, "48,000.00") }
        assertTrue(app.shown(compose, "50,000.00"))
    }

    @Test
    fun settlingFromAPersonsStatementPaysTheirWholeBalanceOut() {
        openAccounting()
        tap("سجل العمليات")
        // The 7-day range counts days in Aden's zone, as set in `@Before`, and has to include the
        // seeded entry #2.
        tap("7 أيام")
        app.settle(compose) { app.shown(compose, "#2 · شحن") }
        tap("#2 · شحن")
        tap("كشف حساب علي محمد الصبري")
        app.settle(compose) { app.shown(compose, "الرصيد آخر الفترة") }
        type("سبب التسوية", "تسوية نهائية")
        tap("تسوية")
        app.settle(compose) { app.shown(compose, "تمت تسوية 12,500.00") }
        // Settlement pays out the whole 12,500.00, so the balance read over the API is 0.00.
        assertTrue(customerBalance() == "0.00")
    }
}
