package com.velvinor.hotspot.wallet

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.velvinor.hotspot.testing.StandInApp
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The top-up request sheet's reply, from MainActivity against the backend stand-in. No screen-size
 * qualifier here: with one, a dialog holding a text field never idles under Robolectric (#8460).
 */
@RunWith(RobolectricTestRunner::class)
class WalletMoreTest {
    @get:Rule(order = 0)
    val app = StandInApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Logs in with the given credentials and takes the access_token value out of the raw JSON
     * reply with a regex. A reply with no token, such as one for bad credentials, ends the test
     * with a NullPointerException from !!.
     */
    private fun token(phone: String, password: String): String {
        val login = app.call("POST", "/auth/login", """{"phone":"$phone","password":"$password"}""")
        return Regex("\"access_token\":\"([^\"]+)").find(login)!!.groupValues[1]
    }

    /** The authenticator app's code for [secret] (RFC 6238: HMAC-SHA1, 30-second steps, 6 digits). */
    private fun totp(secret: String): String {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        // Base32 decoding: each character's index in the 32-letter alphabet becomes 5 bits, so a
        // 16-character secret gives 80 bits.
        val bits = secret.map { alphabet.indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
        // The bits are cut into bytes and any trailing partial byte is dropped, so 80 bits give a
        // 10-byte key.
        val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        // The counter is the current 30-second step, written as an 8-byte big-endian long by
        // ByteBuffer's default order, so the code depends on the wall clock at the moment of the
        // call.
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
            .doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array())
        // Dynamic truncation: the low 4 bits of the last MAC byte give an offset from 0 to 15, and
        // offset 15 plus 4 bytes still fits the 20-byte SHA-1 MAC.
        val at = mac.last().toInt() and 0x0f
        // Masking the sign bit keeps the 31-bit value non-negative before the last six decimal
        // digits are taken, so a remainder of 42 becomes 000042.
        return ((ByteBuffer.wrap(mac, at, 4).int and 0x7fffffff) % 1_000_000).toString().padStart(6, '0')
    }

    @Test
    fun aReplyToTheAdminsQuestionSendsTheRequestBackForReview() {
        val customer = token("771234501", "Customer@2024")
        // The top-up is created as a multipart form, as the customer's app sends it, with 16 bytes
        // of ones as the receipt and no content type.
        val form = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("payment_method_id", "pm_kuraimi").addFormDataPart("amount", "5000")
            .addFormDataPart("idempotency_key", "m1")
            .addFormDataPart("receipt", "r.png", okhttp3.RequestBody.create(null, ByteArray(16) { 1 }))
            .build()
        val created = okhttp3.OkHttpClient().newCall(
            okhttp3.Request.Builder().url(app.apiBase + "wallet/topup-requests").header("Authorization", "Bearer $customer").post(form).build(),
        ).execute().use { it.body!!.string() }
        val id = Regex("\"id\":\"([^\"]+)").find(created)!!.groupValues[1]
        // The admin passes the console's 2FA, then asks the customer for more.
        val admin = token("700998804", "Admin@2024")
        // Setup answers with a new 2FA secret, and enabling it with a current totp code comes
        // before the admin's need-info call.
        val setup = app.call("POST", "/platform/2fa/setup", """{"password":"Admin@2024"}""", admin)
        val secret = Regex("\"secret\":\"([^\"]+)").find(setup)!!.groupValues[1]
        app.call("POST", "/platform/2fa/enable", """{"code":"${totp(secret)}"}""", admin)
        // The reason sent here is the text that the customer's sheet must show further down.
        app.call("POST", "/platform/topup-requests/$id/need-info", """{"reason":"السند غير واضح"}""", admin)

        app.signIn(compose, "771234501", "Customer@2024")
        app.settle(compose) { app.shown(compose, "رصيد المحفظة") }
        compose.onAllNodes(hasText("رصيد المحفظة", substring = true) and hasClickAction())[0].performScrollTo().performClick()
        app.settle(compose) { app.shown(compose, "طلب شحن TP-1001") }
        compose.onAllNodes(hasText("طلب شحن TP-1001", substring = true) and hasClickAction())[0].performScrollTo().performClick()
        app.settle(compose) { app.shown(compose, "السبب: السند غير واضح") }
        // The reply goes into the first text field on the sheet.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("حوّلت 5000 من حساب علي")
        compose.onAllNodes(hasText("إرسال ومتابعة الطلب") and hasClickAction())[0].performScrollTo().performClick()
        app.settle(compose) { app.shown(compose, "تم إرسال الرد") }
        // A new customer token is fetched for the read-back. The assertion needs both the pending
        // status and the reply text, so a reply that was shown but not stored fails.
        val mine = app.call("GET", "/wallet/topup-requests/$id", token = token("771234501", "Customer@2024"))
        assertTrue(mine.contains("\"status\":\"pending\"") && mine.contains("حوّلت 5000 من حساب علي"))
    }
}
