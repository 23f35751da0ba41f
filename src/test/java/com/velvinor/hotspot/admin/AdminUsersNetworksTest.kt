package com.velvinor.hotspot.admin

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.velvinor.hotspot.testing.StandInApp
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The platform admin's users and networks pages from MainActivity, as the seeded admin, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdminUsersNetworksTest {
    /**
     * Order 0 makes StandInApp the outer rule, so it is applied around the compose rule: it is set
     * up first and torn down last.
     */
    @get:Rule(order = 0)
    val app = StandInApp()

    /**
     * An empty compose rule launches no activity of its own, so the screens it queries are the
     * ones opened through the StandInApp calls.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * index picks among several matches, in semantics-tree order; performScrollTo fails on a node
     * with no scrollable ancestor, which is why press exists for dialogs and the bottom bar.
     */
    private fun tap(text: String, index: Int = 0) {
        compose.onAllNodes(hasText(text) and hasClickAction())[index].performScrollTo().performClick()
    }

    /** A button outside any scrolling list (a dialog's, the bottom bar's). */
    private fun press(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
    }

    /**
     * hasText matches a text field's label as well as its contents, so an empty field is found by
     * its label; only the first match receives the input.
     */
    private fun type(label: String, value: String) {
        compose.onAllNodes(hasSetTextAction() and hasText(label))[0].performTextInput(value)
    }

    @Test
    fun aCreatedUserCanSignIn() {
        app.openAdminConsole(compose)
        press("المستخدمون")
        // Waiting for a seeded phone number confirms the users list has loaded before the
        // new-account button is used.
        app.settle(compose) { app.shown(compose, "771234501") }
        compose.onNodeWithContentDescription("حساب جديد").performClick()
        // The dialog's note says the account is created already verified without a code, so the
        // sign-in at the end needs no code step.
        app.settle(compose) { app.shown(compose, "يُنشأ موثّقاً بلا رمز تحقق.") }
        type("رقم الجوال", "775550011")
        type("الاسم", "سالم الحداد")
        type("كلمة المرور", "Salem@2024")
        press("إنشاء")
        // Both the confirmation message and the new name in the list must appear before the test
        // leaves the page.
        app.settle(compose) { app.shown(compose, "أُنشئ الحساب 775550011.") && app.shown(compose, "سالم الحداد") }
        // Back to the account hub through the console's home, then signed out.
        compose.onNodeWithContentDescription("رجوع").performClick()
        app.settle(compose) { app.shown(compose, "يحتاج انتباهك") }
        // The first back lands on the console home, whose attention heading is waited for; the
        // second back reaches the account hub with its sign-out entry.
        compose.onNodeWithContentDescription("رجوع").performClick()
        app.settle(compose) { app.shown(compose, "تسجيل الخروج") }
        // The sign-out entry is matched without hasClickAction, taking the first node with that
        // text; it opens a confirmation with exit and cancel buttons.
        compose.onAllNodes(hasText("تسجيل الخروج"))[0].performClick()
        app.settle(compose) { app.shown(compose, "خروج") && app.shown(compose, "إلغاء") }
        press("خروج")
        // The forgot-password link marks the sign-in screen, so signIn starts from a signed-out
        // state.
        app.settle(compose) { app.shown(compose, "نسيت كلمة المرور؟") }
        app.signIn(compose, "775550011", "Salem@2024")
        // The wallet balance label shows that the new account reached the customer home.
        app.settle(compose) { app.shown(compose, "رصيد المحفظة") }
    }

    /** The seeded customer's sheet, from the users page. */
    private fun openCustomerSheet() {
        app.openAdminConsole(compose)
        press("المستخدمون")
        app.settle(compose) { app.shown(compose, "علي محمد الصبري") }
        tap("علي محمد الصبري")
        // The sheet is ready once the balance-voucher action and the seeded balance 12,500.00
        // show; the voucher test below counts from that figure.
        app.settle(compose) { app.shown(compose, "سند رصيد") && app.shown(compose, "12,500.00") }
    }

    /** Signs in as another client of the stand-in would; the answer's text. */
    private fun login(phone: String, password: String) =
        app.call("POST", "/auth/login", """{"phone":"$phone","password":"$password"}""")

    @Test
    fun aBalanceAdjustmentShowsInTheCustomersBalance() {
        openCustomerSheet()
        press("سند رصيد")
        type("المبلغ", "500")
        type("البيان (3 أحرف على الأقل)", "مبلغ سلّمه نقداً")
        tap("تأكيد الإيداع (مبلغ تحصّلته)")
        // 12,500.00 plus 500 gives 13000.00: the message prints it without grouping, while the
        // sheet shows 13,000.00.
        app.settle(compose) { app.shown(compose, "سُجّل السند. رصيده الآن 13000.00.") && app.shown(compose, "13,000.00") }
        // The access token is cut out of the login JSON with a regex; the !! fails the test at
        // this line if the answer carries no token.
        val token = Regex("\"access_token\":\"([^\"]+)\"").find(login("771234501", "Customer@2024"))!!.groupValues[1]
        // Reading the wallet with the customer's own token confirms that the voucher reached the
        // backend and not only the admin's screen.
        assertTrue(app.call("GET", "/wallet", token = token).contains("\"balance\":\"13000.00\""))
    }

    @Test
    fun aPasswordSetFromTheSheetReplacesTheOldOne() {
        openCustomerSheet()
        tap("الأمان والدخول")
        app.settle(compose) { app.shown(compose, "تعيين كلمة المرور") }
        type("كلمة مرور جديدة (8 أحرف على الأقل)", "Jadeed@2025")
        tap("تعيين كلمة المرور")
        // The message also says the customer's sessions ended, but only the two passwords are
        // checked below.
        app.settle(compose) { app.shown(compose, "عُيّنت كلمة المرور الجديدة وانتهت جلساته.") }
        assertTrue(login("771234501", "Jadeed@2025").contains("access_token"))
        // The old password must now be refused, so the new one replaced it rather than being added
        // beside it.
        assertFalse(login("771234501", "Customer@2024").contains("access_token"))
    }

    @Test
    fun theCommissionSetForANetworkIsReadBack() {
        app.openAdminConsole(compose)
        // The commission entry sits on the console home, so no page switch comes first.
        tap("العمولة")
        app.settle(compose) { app.shown(compose, "عمولة شبكة النور") }
        type("نسبة المنصة %", "7")
        type("خصم الزبون %", "3")
        press("حفظ")
        // The 7 and 3 are read back from the network's summary line, not from the fields they were
        // typed into.
        app.settle(compose) { app.shown(compose, "حُفظت عمولة شبكة النور.") && app.shown(compose, "العمولة: المنصة 7% · خصم الزبون 3%") }
    }

    @Test
    fun theSearchFindsTheSeededCustomerByPhone() {
        app.openAdminConsole(compose)
        press("الرئيسية")
        app.settle(compose) { app.shown(compose, "يحتاج انتباهك") }
        compose.onNodeWithContentDescription("بحث").performClick()
        app.settle(compose) { app.shown(compose, "اكتب حرفين على الأقل") }
        // The search box is the only editable node, and typing the full seeded phone must list the
        // customer with the customer role label.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("771234501")
        app.settle(compose) { app.shown(compose, "علي محمد الصبري") && app.shown(compose, "زبون") }
        tap("علي محمد الصبري")
        app.settle(compose) { app.shown(compose, "سند رصيد") && app.shown(compose, "12,500.00") }
    }

    @Test
    fun theUsersPageSendsASearchHoldingAnAmpersandWhole() {
        app.openAdminConsole(compose)
        press("المستخدمون")
        app.settle(compose) { app.shown(compose, "علي محمد الصبري") }
        // The query keeps everything after the ampersand. The list can only empty if the whole
        // text reaches the search, because a query cut at the ampersand would still match the
        // seeded name.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("علي & x")
        app.settle(compose) { !app.shown(compose, "علي محمد الصبري") }
    }

    @Test
    fun theUsersPageFiltersByGovernorate() {
        app.openAdminConsole(compose)
        press("المستخدمون")
        app.settle(compose) { app.shown(compose, "علي محمد الصبري") }
        tap("المحافظة")
        app.settle(compose) { app.shown(compose, "عدن") }
        tap("عدن")
        app.settle(compose) { !app.shown(compose, "علي محمد الصبري") }
        // After a choice the filter shows the chosen governorate's name, so tapping that name
        // reopens the menu with the all-governorates option.
        tap("عدن")
        app.settle(compose) { app.shown(compose, "كل المحافظات") }
        tap("كل المحافظات")
        app.settle(compose) { app.shown(compose, "علي محمد الصبري") }
    }

    @Test
    fun aNetworkAddedWithItsOwnerShowsAndItsOwnerCanSignIn() {
        app.openAdminConsole(compose)
        // The new-network action is found by its content description on the console home.
        compose.onNodeWithContentDescription("شبكة جديدة").performClick()
        app.settle(compose) { app.shown(compose, "اسم الشبكة") }
        type("اسم الشبكة", "شبكة الوادي")
        type("اسم المالك", "مراد القدسي")
        type("رقم هاتف المالك", "775550022")
        type("كلمة المرور", "Murad@2024")
        press("إنشاء")
        app.settle(compose) { app.shown(compose, "شبكة الوادي") }
        // The owner's account is created together with the network, so the owner's phone and
        // password sign in at once.
        assertTrue(login("775550022", "Murad@2024").contains("access_token"))
    }
}
