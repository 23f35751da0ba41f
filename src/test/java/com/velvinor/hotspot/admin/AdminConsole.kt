package com.velvinor.hotspot.admin

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.velvinor.hotspot.testing.StandInApp
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The authenticator app's code for [secret] (RFC 6238: HMAC-SHA1, 30-second steps, 6 digits). */
internal fun totp(secret: String): String {
    val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    val bits = secret.replace(" ", "").map { alphabet.indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
    val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        .doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array())
    val at = mac.last().toInt() and 0x0f
    val value = ByteBuffer.wrap(mac, at, 4).int and 0x7fffffff
    return (value % 1_000_000).toString().padStart(6, '0')
}

/** The key that the 2FA gate shows to add to the authenticator app. */
internal fun gateKey(compose: ComposeTestRule): String =
    compose.onAllNodes(SemanticsMatcher("text") { SemanticsProperties.Text in it.config })
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        .first { Regex("^[A-Z2-7]{4}( [A-Z2-7]{4})+$").matches(it) }

/** Types [code] in the 2FA gate's field. */
internal fun typeGateCode(compose: ComposeTestRule, code: String) {
    compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
    compose.onAllNodes(hasSetTextAction())[0].performTextInput(code)
}

/** The 2FA gate on this session's first visit: the account's password brings the key to add. */
internal fun StandInApp.enrolAtAdminGate(compose: ComposeTestRule) {
    settle(compose) { shown(compose, "احمِ لوحة المنصة") }
    compose.onAllNodes(hasSetTextAction())[0].performTextInput("Admin@2024")
    compose.onAllNodes(hasText("متابعة") and hasClickAction())[0].performClick()
    settle(compose) { shown(compose, "اربط تطبيق المصادقة") }
}

/** The seeded admin signs in and taps «لوحة المنصة» in the account hub: the 2FA gate asks for the key's enrolment. */
internal fun StandInApp.openAdminGate(compose: ComposeTestRule) {
    signIn(compose, "700998804", "Admin@2024")
    settle(compose) { shown(compose, "رصيد المحفظة") }
    compose.onNodeWithContentDescription("حسابي").performClick()
    settle(compose) { shown(compose, "لوحة المنصة") }
    compose.onAllNodes(hasText("لوحة المنصة") and hasClickAction())[0].performScrollTo().performClick()
    enrolAtAdminGate(compose)
}

/** [openAdminGate], the authenticator's code opens the overview, and the bottom bar the networks page. */
internal fun StandInApp.openAdminConsole(compose: ComposeTestRule) {
    openAdminGate(compose)
    typeGateCode(compose, totp(gateKey(compose)))
    settle(compose) { shown(compose, "يحتاج انتباهك") }
    compose.onAllNodes(hasText("الشبكات") and hasClickAction())[0].performClick()
    settle(compose) { shown(compose, "شبكة النور") }
}

/** [openAdminConsole], then the console's «المزيد» section at its [tab]. */
internal fun StandInApp.openAdminMore(compose: ComposeTestRule, tab: String) {
    openAdminConsole(compose)
    compose.onAllNodes(hasText("المزيد") and hasClickAction())[0].performClick()
    settle(compose) { shown(compose, tab) }
    compose.onAllNodes(hasText(tab) and hasClickAction())[0].performClick()
}
