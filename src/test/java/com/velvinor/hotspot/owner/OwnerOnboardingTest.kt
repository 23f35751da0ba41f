package com.velvinor.hotspot.owner

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.velvinor.hotspot.testing.StandInApp
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A network owner's way in, from the launcher: sign-up with a code, payout account, routers, networks. */
@RunWith(RobolectricTestRunner::class)
class OwnerOnboardingTest {
    private val otpLog = File.createTempFile("otp", ".log").apply { deleteOnExit() }

    @get:Rule(order = 0)
    val app = StandInApp(mapOf("OTP_LOG" to otpLog.path))

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun shown(text: String) = app.shown(compose, text)
    private fun settle(condition: () -> Boolean) = app.settle(compose, condition)
    private fun type(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performScrollTo().performTextInput(text)
    private fun tap(text: String) {
        val node = compose.onAllNodes(hasText(text) and hasClickAction())[0]
        runCatching { node.performScrollTo() } // only inside a scrolling screen
        node.performClick()
    }

    private fun tokenOf(phone: String, password: String) = Regex("\"access_token\":\"([^\"]+)\"")
        .find(app.call("POST", "/auth/login", """{"phone":"$phone","password":"$password"}"""))!!.groupValues[1]

    /** From Login through the owner's welcome to the sign-up's first step. */
    private fun openOwnerSignUp() {
        app.launch()
        settle { shown("إنشاء حساب جديد") }
        tap("إنشاء حساب جديد")
        settle { shown("صاحب شبكة؟ سجّل شبكتك") }
        tap("صاحب شبكة؟ سجّل شبكتك")
        settle { shown("ابدأ تسجيل شبكتك") }
        tap("ابدأ تسجيل شبكتك")
        settle { shown("اسمك الثلاثي أو الرباعي") }
    }

    /** Signs a new owner up to the payout step: name and phone, the network, its place, the code, the password. */
    private fun registerOwner(phone: String) {
        openOwnerSignUp()
        type(0, "سالم أحمد علي")
        type(1, phone)
        tap("التالي")
        settle { shown("اسم الشبكة بالإنجليزي") }
        type(0, "البرق نت")
        type(2, "barq.net")
        tap("التالي")
        settle { shown("المديرية") }
        tap("المحافظة")
        settle { shown("عدن") }
        tap("عدن")
        settle { !shown("اختر المحافظة أولاً") && !shown("جارٍ التحميل") }
        tap("المديرية")
        settle { shown("كريتر") }
        tap("كريتر")
        tap("إرسال رمز التحقق")
        settle { shown("الرمز مرسل إلى") && otpLog.length() > 0 }
        type(0, otpLog.readLines().last().split(' ')[3])
        tap("تحقق")
        settle { shown("إنشاء الحساب") }
        type(1, "Salem@2025")
        type(2, "Salem@2025")
        tap("إنشاء الحساب")
        settle { shown("حساب استلام الأرباح") }
    }

    @Test
    fun aNewOwnerRegistersANetworkWithItsCodeAndSetsThePayoutAccount() {
        registerOwner("775551234")
        type(0, "بنك الكريمي")
        type(1, "30012345")
        type(2, "سالم أحمد علي")
        tap("حفظ ومتابعة")
        settle { shown("اربط الراوتر الرئيسي") }
        val token = tokenOf("775551234", "Salem@2025")
        val payout = app.call("GET", "/network-admin/payout-account", token = token)
        assertTrue(payout, "\"account_number\":\"30012345\"" in payout)
        val networks = app.call("GET", "/network-admin/my-networks", token = token)
        assertTrue(networks, "\"network_name\":\"البرق نت\"" in networks && "\"district_name\":\"كريتر\"" in networks)
    }

    @Test
    fun aNetworkStepWithoutItsEnglishNameOrPortalStaysWithTheFieldsRule() {
        openOwnerSignUp()
        tap("التالي")
        settle { shown("الاسم مطلوب.") }
        type(0, "سالم أحمد علي")
        type(1, "775551234")
        tap("التالي")
        settle { shown("اسم الشبكة بالإنجليزي") }
        type(0, "نت")
        tap("التالي")
        settle { shown("اكتب اسم الشبكة كامل") }
        type(0, " البرق")
        tap("التالي")
        settle { shown("اكتب عنوان صفحة تسجيل الدخول.") }
    }
}
