/*
 * Checks ApiClient against a MockWebServer that answers from a FIFO queue, so each test enqueues
 * replies in the exact order the client will send requests. Each test covers one path: unwrapping
 * the success envelope and the headers sent, turning error bodies into ApiException, renewing an
 * expired token through the refreshAccessToken hook, and signing sensitive writes with a
 * device-key proof. The client is rebuilt before every test, but AppUpdater.dialogOpen and the key
 * store installed by FakeAndroidKeyStore live outside it and must be reset or installed by the
 * test that reads them.
 */
package com.velvinor.hotspot.data.network

import android.util.Base64
import com.google.gson.Gson
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.data.model.UserSummary
import com.velvinor.hotspot.testing.FakeAndroidKeyStore
import com.velvinor.hotspot.update.AppUpdater
import java.security.KeyStore
import java.security.Signature
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The one door to the platform's API: envelope, errors, token renewal, device proof. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer()
    /**
     * Rebuilt in start() so hooks such as refreshAccessToken and activeNetworkSlug set by one test
     * never reach another.
     */
    private lateinit var api: ApiClient
    /**
     * Counts calls into the refreshAccessToken lambda; renewsAnExpiredTokenOnceAndRetries reads it
     * after each step, so it only ever grows within a test.
     */
    private var renewals = 0

    private val user = """{"id":"u1","phone":"967771234501","phone_verified":true,"full_name":"علي"}"""

    @Before
    fun start() {
        server.start()
        api = ApiClient(AppConfig(baseUrl = server.url("/api/v1/").toString()), Gson())
    }

    @After
    fun stop() {
        server.shutdown()
    }

    private fun answer(status: Int, body: String) = server.enqueue(MockResponse().setResponseCode(status).setBody(body))

    /**
     * The result type UserSummary is inferred from the return type, and the network slug is passed
     * explicitly, so the active slug is not used here.
     */
    private fun me(token: String? = "old"): UserSummary =
        runBlocking { api.request("auth/me", accessToken = token, networkSlug = "nour-net") }

    @Test
    fun unwrapsTheEnvelopeAndSendsTheSessionHeaders() {
        answer(200, """{"success":true,"data":$user}""")
        assertEquals("علي", me().fullName)
        val sent = server.takeRequest()
        assertEquals("/api/v1/auth/me", sent.path)
        assertEquals("GET", sent.method)
        assertEquals("Bearer old", sent.getHeader("Authorization"))
        assertEquals("nour-net", sent.getHeader("X-Network-Slug"))
        assertEquals("com.velvinor.hotspot", sent.getHeader("X-App-Id"))

        // A body makes it a POST with JSON; the active network goes out when none is given.
        answer(200, """{"success":true,"data":{"logged_out":true}}""")
        api.activeNetworkSlug = "other-net"
        // No accessToken and no networkSlug: the map body alone makes this a JSON POST, and the
        // slug comes from activeNetworkSlug set just above.
        val result: Map<String, Any?> = runBlocking { api.request("auth/logout", mapOf("refresh_token" to "r")) }
        assertEquals(true, result["logged_out"])
        val post = server.takeRequest()
        assertEquals("POST", post.method)
        assertEquals("""{"refresh_token":"r"}""", post.body.readUtf8())
        assertEquals("other-net", post.getHeader("X-Network-Slug"))
    }

    @Test
    fun turnsErrorAnswersIntoApiExceptions() {
        answer(422, """{"success":false,"error":{"code":"VALIDATION_ERROR","message":"المبلغ غير صحيح"}}""")
        val validation = assertThrows(ApiException::class.java) { me() }
        assertEquals(422, validation.statusCode)
        assertEquals("VALIDATION_ERROR", validation.code)
        assertEquals("المبلغ غير صحيح", validation.message)

        // A non-JSON body still yields an ApiException carrying the HTTP status, with a null code
        // and the client's generic retry message.
        answer(502, "<html>Bad gateway</html>")
        val unreadable = assertThrows(ApiException::class.java) { me() }
        assertEquals(502, unreadable.statusCode)
        assertNull(unreadable.code)
        assertEquals("تعذر إكمال الطلب. تحقق من الاتصال وحاول مرة أخرى.", unreadable.message)

        // A success envelope whose data is null is an error too, because the caller expected a
        // value.
        answer(200, """{"success":true,"data":null}""")
        assertEquals("API_EMPTY_RESPONSE", assertThrows(ApiException::class.java) { me() }.code)

        // A refused app version opens the update dialog.
        AppUpdater.dialogOpen = false
        answer(426, """{"success":false,"error":{"code":"APP_UPDATE_REQUIRED","message":"حدّث التطبيق"}}""")
        assertEquals("حدّث التطبيق", assertThrows(ApiException::class.java) { me() }.message)
        assertTrue(AppUpdater.dialogOpen)
    }

    @Test
    fun renewsAnExpiredTokenOnceAndRetries() {
        // The hook returns the new token; the retry must send it instead of the one the caller
        // passed in.
        api.refreshAccessToken = { renewals++; TokenRenewal.Renewed("new") }
        answer(401, """{"success":false,"error":{"code":"AUTH_TOKEN_EXPIRED","message":"انتهت"}}""")
        answer(200, """{"success":true,"data":$user}""")
        assertEquals("u1", me().id)
        assertEquals("Bearer old", server.takeRequest().getHeader("Authorization"))
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
        // One 401 means one renewal: the first request went out with "old", the retry with "new".
        assertEquals(1, renewals)

        // Still refused with the new token: the 401 comes back, with no second renewal.
        answer(401, """{"success":false,"error":{"code":"AUTH_TOKEN_EXPIRED","message":"انتهت"}}""")
        // Second round: the renewal runs (renewals becomes 2), the retry also gets a 401, and that
        // second 401's code is what the caller sees.
        answer(401, """{"success":false,"error":{"code":"AUTH_TOKEN_INVALID","message":"غير صالح"}}""")
        assertEquals("AUTH_TOKEN_INVALID", assertThrows(ApiException::class.java) { me() }.code)
        assertEquals(2, renewals)

        // Without a token there is nothing to renew.
        answer(401, """{"success":false,"error":{"code":"AUTH_REQUIRED","message":"سجّل الدخول"}}""")
        // With a null token the 401 is thrown at once and the hook is not called, so the count
        // stays 2.
        assertEquals("AUTH_REQUIRED", assertThrows(ApiException::class.java) { me(token = null) }.code)
        assertEquals(2, renewals)
    }

    @Test
    fun aRenewalThatCannotReachTheServerIsNotASignOut() {
        // Only one response is queued in each case below, so each case has no retry.
        api.refreshAccessToken = { TokenRenewal.Unreachable }
        answer(401, """{"success":false,"error":{"code":"AUTH_TOKEN_EXPIRED","message":"انتهت"}}""")
        val error = assertThrows(ApiException::class.java) { me() }
        // The renewal could not reach the server, so the client reports its own code instead of
        // the 401 code, which lets callers tell a network failure apart from a lost session.
        assertEquals("SESSION_RENEWAL_UNREACHABLE", error.code)

        api.refreshAccessToken = { TokenRenewal.Rejected }
        answer(401, """{"success":false,"error":{"code":"AUTH_TOKEN_EXPIRED","message":"انتهت"}}""")
        // A rejected renewal lets the original 401 code through unchanged.
        assertEquals("AUTH_TOKEN_EXPIRED", assertThrows(ApiException::class.java) { me() }.code)
    }

    @Test
    fun signsSensitiveRequestsWithTheDeviceKey() {
        // Must run before DeviceKeyStore is read, so that the "AndroidKeyStore" provider exists
        // under Robolectric.
        FakeAndroidKeyStore.install()
        val keyId = DeviceKeyStore.keyId()!!
        // Two replies are queued: the first answers the challenge request the client makes before
        // the transfer, and the second answers the transfer itself.
        answer(200, """{"success":true,"data":{"challenge":"ch-1","expires_in":60}}""")
        answer(200, """{"success":true,"data":{"ok":true}}""")
        runBlocking { api.request<Map<String, Any?>>("/wallet/transfers", mapOf("amount" to "100"), accessToken = "t") }
        assertEquals("/api/v1/auth/device-keys/challenge", server.takeRequest().path)
        val transfer = server.takeRequest()
        assertEquals("/api/v1/wallet/transfers", transfer.path)
        // The proof is keyId.challenge.signature joined with dots; the signature is URL-safe
        // Base64, which has no dot, so splitting yields exactly three parts.
        val (id, challenge, signature) = transfer.getHeader("X-Device-Proof")!!.split('.')
        assertEquals(keyId, id)
        assertEquals("ch-1", challenge)
        val publicKey = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            .getCertificate("velvinor_device_key_v1").publicKey
        // The signed text is the challenge, a pipe, and the action name "transfer"; verifying it
        // with the public key of the certificate under that alias proves the request was signed
        // with the device key.
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(publicKey); update("ch-1|transfer".toByteArray()) }
        assertTrue(verifier.verify(Base64.decode(signature, Base64.URL_SAFE)))

        // Reading the transfer list (a GET on the same path) asks for no challenge and carries no proof.
        answer(200, """{"success":true,"data":{"transfers":[]}}""")
        runBlocking { api.request<Map<String, Any?>>("/wallet/transfers", accessToken = "t") }
        val list = server.takeRequest()
        assertEquals("GET", list.method)
        assertNull(list.getHeader("X-Device-Proof"))
        // Exactly three requests in total (challenge, transfer, list), so the GET triggered no
        // second challenge.
        assertEquals(0, server.requestCount - 3)
    }
}
