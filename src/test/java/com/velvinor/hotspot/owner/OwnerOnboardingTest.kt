package com.velvinor.hotspot.owner

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.velvinor.hotspot.data.routeros.RouterOsConnection
import com.velvinor.hotspot.testing.StandInApp
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.RouterSetupStatus
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A network owner's way in, from the launcher: sign-up with a code, payout account, routers, networks. */
@RunWith(RobolectricTestRunner::class)
class OwnerOnboardingTest {
    /**
     * Created before the rules, since StandInApp takes its path at construction; the verification
     * code is read from the last line of this file.
     */
    private val otpLog = File.createTempFile("otp", ".log").apply { deleteOnExit() }

    @get:Rule(order = 0)
    val app = StandInApp(mapOf("OTP_LOG" to otpLog.path))

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Null until startRouter runs, so stopRouter does nothing in tests without a router.
     */
    private var router: Process? = null
    private var routerPort = 0

    /** The MikroTik stand-in (stubs/mikrotik.js) on a free port of this machine, with its admin's [password]. */
    private fun startRouter(password: String) {
        // Binds port 0 to get a free port from the OS, then closes the socket so the node process
        // can bind the same port.
        routerPort = ServerSocket(0).use { it.localPort }
        // Walks up from the working directory through its parents until one holds
        // stubs/mikrotik.js, so the test runs whatever directory Gradle starts it in.
        val script = generateSequence(File("").absoluteFile) { it.parentFile }.map { File(it, "stubs/mikrotik.js") }.first { it.isFile }
        router = ProcessBuilder("node", script.path, "--port", "$routerPort", "--password", password)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Polls for a TCP connect up to 200 times, 25 ms apart, about five seconds in all, before
        // giving up with the error below.
        repeat(200) {
            if (runCatching { Socket("127.0.0.1", routerPort).close() }.isSuccess) return
            Thread.sleep(25)
        }
        error("the router stand-in did not start on port $routerPort")
    }

    @After
    fun stopRouter() {
        // destroy alone does not wait; waitFor makes sure the process has exited before the next
        // test picks a port.
        router?.run { destroy(); waitFor() }
    }

    private fun shown(text: String) = app.shown(compose, text)
    private fun settle(condition: () -> Boolean) = app.settle(compose, condition)
    /**
     * Fields are addressed by position on the current step; the scroll is not guarded, so the
     * field must be inside a scrolling screen.
     */
    private fun type(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performScrollTo().performTextInput(text)
    private fun tap(text: String) {
        val node = compose.onAllNodes(hasText(text) and hasClickAction())[0]
        runCatching { node.performScrollTo() } // only inside a scrolling screen
        node.performClick()
    }

    /**
     * Extracts access_token from the login JSON; a failed login makes the !! throw.
     */
    private fun tokenOf(phone: String, password: String) = Regex("\"access_token\":\"([^\"]+)\"")
        .find(app.call("POST", "/auth/login", """{"phone":"$phone","password":"$password"}"""))!!.groupValues[1]

    /** From Login through the owner's welcome to the sign-up's first step. */
    private fun openOwnerSignUp() {
        // Starts the activity without signing in, so the flow begins on the login screen.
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
        // The portal address is typed into the third field of the network step; the second is left
        // empty.
        type(2, "barq.net")
        tap("التالي")
        // The location step is ready once the district label shows and nothing is loading.
        settle { shown("المديرية") && !shown("جارٍ التحميل") }
        tap("المحافظة")
        settle { shown("عدن") }
        tap("عدن")
        settle { !shown("اختر المحافظة أولاً") && !shown("جارٍ التحميل") }
        tap("المديرية")
        settle { shown("كريتر") }
        tap("كريتر")
        tap("إرسال رمز التحقق")
        // Both conditions matter: the message appears with the request, but the code can only be
        // read once the log file has content.
        settle { shown("الرمز مرسل إلى") && otpLog.length() > 0 }
        // Takes the fourth space-separated word of the log's last line as the code.
        type(0, otpLog.readLines().last().split(' ')[3])
        tap("تحقق")
        settle { shown("إنشاء الحساب") }
        // The password and its confirmation are the second and third fields of the final step.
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
        // The payout account and the network with its district are read back from the server under
        // the new owner's token.
        assertTrue(payout, "\"account_number\":\"30012345\"" in payout)
        val networks = app.call("GET", "/network-admin/my-networks", token = token)
        assertTrue(networks, "\"network_name\":\"البرق نت\"" in networks && "\"district_name\":\"كريتر\"" in networks)
    }

    @Test
    fun aNetworkStepWithoutItsEnglishNameOrPortalStaysWithTheFieldsRule() {
        openOwnerSignUp()
        // Tapping next with nothing typed must stop on the name-required rule.
        tap("التالي")
        settle { shown("الاسم مطلوب.") }
        type(0, "سالم أحمد علي")
        type(1, "775551234")
        tap("التالي")
        settle { shown("اسم الشبكة بالإنجليزي") }
        // A name this short is refused; the next input is appended, since performTextInput adds to
        // the existing text.
        type(0, "نت")
        tap("التالي")
        settle { shown("اكتب اسم الشبكة كامل") }
        type(0, " البرق")
        tap("التالي")
        // With a full name, the step now stops on the missing portal address rule.
        settle { shown("اكتب عنوان صفحة تسجيل الدخول.") }
    }

    /** A new owner skips the payout step and types the stand-in router's address and account. */
    private fun linkRouter(password: String) {
        // Skips the payout step to reach the router linking screen.
        tap("لاحقاً")
        settle { shown("اربط الراوتر الرئيسي") }
        tap("ابدأ الربط")
        settle { shown("عنوان الراوتر") }
        typeRouterAccount(password)
    }

    private fun typeRouterAccount(password: String) {
        type(0, "127.0.0.1")
        // The port field is cleared first so the typed port replaces its prefilled value; the
        // third field is left unchanged and the password goes in the fourth.
        compose.onAllNodes(hasSetTextAction())[1].performTextClearance()
        type(1, "$routerPort")
        type(3, password)
        tap("ابدأ الربط")
    }

    /**
     * Opens its own RouterOsConnection with the admin password the tests pass to startRouter, runs
     * one print command and returns its rows; it needs the router process running.
     */
    private fun routerRows(command: String) = runBlocking {
        val connection = RouterOsConnection("127.0.0.1", routerPort, "admin", "R0uter!2024")
        connection.connect()
        connection.login()
        connection.command(command).rows.also { connection.close() }
    }

    @Test
    fun theOwnerLinksTheMainRouterAndEveryStepTurnsDone() {
        startRouter("R0uter!2024")
        registerOwner("775551234")
        linkRouter("R0uter!2024")
        settle { shown("شبكتك جاهزة") }
        assertTrue(shown("الراوتر مربوط بالمنصة") && shown("اليوزر مانجر جاهز للبيع"))
        // Reads the activity's AuthViewModel: every router setup step must have reached Done, not
        // just the final screen.
        assertTrue(viewModel().state.routerSetupSteps.all { it.status == RouterSetupStatus.Done })
        val networks = app.call("GET", "/network-admin/my-networks", token = tokenOf("775551234", "Salem@2025"))
        assertTrue(networks, "\"router_linked\":true" in networks)
        // The link script ran on the router: the tunnel, the account, the NAS, the rule and the portal file.
        assertEquals("Velvinor VPN", routerRows("/interface/sstp-client/print").single()["name"])
        // The linking must leave a user-manager router entry, the portal JSON file and an enabled
        // ftp service on the router.
        assertTrue(routerRows("/tool/user-manager/router/print").any { it["name"] == "velvinor" })
        assertTrue(routerRows("/file/print").any { it["name"] == "hotspot/velvinor-verify.json" })
        assertTrue(routerRows("/ip/service/print").any { it["name"] == "ftp" && it["disabled"] == "false" })
    }

    @Test
    fun aSecondRouterIsAddedAfterTheMainOne() {
        startRouter("R0uter!2024")
        registerOwner("775551234")
        linkRouter("R0uter!2024")
        settle { shown("شبكتك جاهزة") }
        tap("أضفه")
        // The second router gets number 2 in the heading, and its tunnel interface on the router
        // is named with a trailing 2.
        settle { shown("الراوتر رقم 2 في شبكتك") && shown("عنوان الراوتر") }
        typeRouterAccount("R0uter!2024")
        settle { shown("الراوتر رقم 2 مربوط بالمنصة") }
        assertTrue(routerRows("/interface/sstp-client/print").any { it["name"] == "Velvinor VPN 2" })
    }

    @Test
    fun wrongRouterCredentialsFailTheConnectStepWithItsError() {
        startRouter("R0uter!2024")
        registerOwner("775551234")
        // A wrong password fails the connect step: the router's refusal and a retry prompt show
        // with a cross mark, and the server keeps router_linked false.
        linkRouter("wrong-password")
        settle { shown("الراوتر رفض الدخول") && shown("حاول مرة ثانية") }
        assertTrue(shown("✕"))
        val networks = app.call("GET", "/network-admin/my-networks", token = tokenOf("775551234", "Salem@2025"))
        assertTrue(networks, "\"router_linked\":false" in networks)
    }

    /** From Login through the owner's welcome to the owner's sign-in, as the seeded owner of two networks. */
    private fun ownerSignIn() {
        // Signs in from the owner's welcome screen rather than through app.signIn; the seeded
        // owner has two networks, so the picker comes next.
        app.launch()
        settle { shown("إنشاء حساب جديد") }
        tap("إنشاء حساب جديد")
        settle { shown("صاحب شبكة؟ سجّل شبكتك") }
        tap("صاحب شبكة؟ سجّل شبكتك")
        settle { shown("عندي حساب، سجّل دخولي") }
        tap("عندي حساب، سجّل دخولي")
        settle { shown("دخول صاحب الشبكة") }
        type(0, "733456702")
        type(1, "Owner@2024")
        tap("دخول")
    }

    /**
     * onActivity runs the block before returning, so the lateinit is set; ViewModelProvider on the
     * activity returns the same AuthViewModel its screens use.
     */
    private fun viewModel(): AuthViewModel {
        lateinit var model: AuthViewModel
        app.scenario!!.onActivity { model = ViewModelProvider(it)[AuthViewModel::class.java] }
        return model
    }

    @Test
    fun anOwnerOfTwoNetworksPicksOneFromThePicker() {
        ownerSignIn()
        settle { shown("اختر شبكتك") && shown("شبكة سما") }
        assertTrue(shown("شبكة النور"))
        tap("شبكة سما")
        settle { shown("لوحة صاحب الشبكة") }
        // The choice ends up in the session as the network's slug, not its display name.
        assertEquals("sama-net", viewModel().state.session?.networkSlug)
    }

    @Test
    fun switchingNetworksChangesTheActiveNetwork() {
        ownerSignIn()
        settle { shown("شبكة سما") }
        tap("شبكة النور")
        settle { shown("لوحة صاحب الشبكة") }
        tap("الشبكة")
        settle { shown("شبكاتي") }
        tap("شبكاتي")
        // The networks page lists the current network and the other one, which is tapped to
        // switch.
        settle { shown("الشبكة الحالية") && shown("شبكة سما") }
        tap("شبكة سما")
        settle { shown("لوحة صاحب الشبكة") }
        assertEquals("sama-net", viewModel().state.session?.networkSlug)
    }

    @Test
    fun theConsolesPayoutAccountIsSavedAndReadBack() {
        ownerSignIn()
        settle { shown("شبكة النور") }
        tap("شبكة النور")
        settle { shown("لوحة صاحب الشبكة") }
        tap("الشبكة")
        settle { shown("حساب استلام الأرباح") }
        tap("حساب استلام الأرباح")
        settle { shown("حفظ الحساب") }
        type(0, "بنك الكريمي")
        type(1, "YE0012345678")
        type(2, "نور الهاشمي")
        tap("حفظ الحساب")
        settle { shown("✓ تم حفظ حساب الأرباح") }
        val saved = app.call("GET", "/network-admin/payout-account", token = tokenOf("733456702", "Owner@2024"))
        // The account number saved from the console is read back over the API.
        assertTrue(saved, "\"account_number\":\"YE0012345678\"" in saved)
    }
}
