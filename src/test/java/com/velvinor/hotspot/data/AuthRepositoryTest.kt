/*
 * Tests AuthRepository, built through AppContainer, against a MockWebServer whose dispatcher plays
 * the platform's auth API. The dispatcher keeps sets of live access and refresh tokens and issues
 * numbered pairs (a1/r1, a2/r2 and so on). It spends a refresh token when it is used, answers
 * every other path only for a live bearer, and records each path. start builds a new container
 * over the same app storage, which plays a relaunch. setUp installs FakeAndroidKeyStore and points
 * the app at the server through the velvinor.api.base property before any container exists.
 */
package com.velvinor.hotspot.data

import androidx.test.core.app.ApplicationProvider
import com.velvinor.hotspot.di.AppContainer
import com.velvinor.hotspot.testing.FakeAndroidKeyStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signing in and keeping the session across starts, through the app's own container. */
@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val server = MockWebServer()
    /**
     * Access tokens the fake platform accepts; clearing the set plays their expiry.
     */
    private val liveAccess = mutableSetOf<String>()
    /**
     * Refresh tokens still usable; each one is removed when it is spent.
     */
    private val liveRefresh = mutableSetOf<String>()
    /**
     * Counts the pairs issued so far, so each new pair gets names no earlier pair had.
     */
    private var issued = 0
    /**
     * Holds back the refresh answer's headers, which opens the window the sign-out race test
     * needs.
     */
    private var refreshDelayMillis = 0L
    /**
     * Request paths, with the prefix stripped, in the order they arrived.
     */
    private val paths = mutableListOf<String>()

    /** Answers like the platform: tokens are checked against what it issued. */
    private val platform = object : Dispatcher() {
        // Synchronized on the test instance, so concurrent requests never change the token sets at
        // the same time.
        override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@AuthRepositoryTest) {
            val path = request.path!!.removePrefix("/api/v1")
            paths += path
            val body = request.body.readUtf8()
            val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
            when (path) {
                "/auth/login" ->
                    if ("\"password\":\"Customer@2024\"" in body) issue()
                    else error(401, "AUTH_INVALID_CREDENTIALS", "رقم الهاتف أو كلمة المرور غير صحيحة")
                "/auth/refresh" -> {
                    // A missing refresh token gives null, and remove(null) is false, so that
                    // request also gets the 401.
                    val refresh = Regex("\"refresh_token\":\"([^\"]+)\"").find(body)?.groupValues?.get(1)
                    (if (liveRefresh.remove(refresh)) issue() else error(401, "AUTH_REFRESH_INVALID", "سجّل الدخول"))
                        .setHeadersDelay(refreshDelayMillis, TimeUnit.MILLISECONDS)
                }
                "/auth/logout" -> ok("""{"logged_out":true}""").also { liveAccess.clear(); liveRefresh.clear() }
                else ->
                    if (bearer !in liveAccess) error(401, "AUTH_TOKEN_EXPIRED", "انتهت الجلسة")
                    else if (path == "/auth/me") ok("""{"id":"u1","phone":"967771234501","phone_verified":true}""")
                    else ok("""{"key_id":"k1"}""")
            }
        }
    }

    private fun ok(data: String) = MockResponse().setBody("""{"success":true,"data":$data}""")
    private fun error(status: Int, code: String, message: String) =
        MockResponse().setResponseCode(status).setBody("""{"success":false,"error":{"code":"$code","message":"$message"}}""")
    /**
     * Each call adds a new live pair; earlier pairs stay live until cleared, except refresh tokens
     * already spent.
     */
    private fun issue(): MockResponse {
        issued++
        liveAccess += "a$issued"
        liveRefresh += "r$issued"
        return ok(
            """{"access_token":"a$issued","refresh_token":"r$issued","expires_in":60,
               "user":{"id":"u1","phone":"967771234501","phone_verified":true,"full_name":"علي محمد الصبري","role":"CUSTOMER"}}""",
        )
    }

    /** A fresh start of the app: a new container over the same storage. */
    private fun start() = AppContainer(ApplicationProvider.getApplicationContext()).authRepository

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        server.dispatcher = platform
        server.start()
        // Set before any start(), so every container built in a test reads the server's URL.
        System.setProperty("velvinor.api.base", server.url("/api/v1/").toString())
    }

    @After
    fun tearDown() {
        // Cleared so that the server URL does not carry over into other tests in the same JVM.
        System.clearProperty("velvinor.api.base")
        server.shutdown()
    }

    @Test
    fun aSignedInSessionSurvivesARestartAndSignOutClearsIt() = runBlocking {
        // The name comes from the user object in the login answer.
        assertEquals("علي محمد الصبري", start().login("771234501", "Customer@2024").user.fullName)

        val restarted = start()
        assertTrue(restarted.hasStoredSession())
        // A new container restores a1, the first pair's access token, from storage.
        assertEquals("a1", restarted.restoreSession()?.accessToken)
        // A restored session registers this device's key.
        assertEquals(listOf("/auth/login", "/auth/me", "/auth/device-keys"), paths)

        restarted.logout()
        // After logout, a further fresh start finds no stored session.
        assertFalse(start().hasStoredSession())
    }

    @Test
    fun aSignOutWhileARenewalIsAnsweredStaysSignedOut() = runBlocking {
        val repository = start()
        repository.login("771234501", "Customer@2024")
        refreshDelayMillis = 1_000
        // The renewal runs on IO and waits a second for the answer's headers; logout comes 300 ms
        // in, while that answer is pending, and the session must still be gone once the renewal
        // finishes.
        val renewal = launch(Dispatchers.IO) { repository.renewAccessToken() }
        delay(300)
        repository.logout()
        renewal.join()
        assertFalse(start().hasStoredSession())
    }

    @Test
    fun anExpiredSessionIsRenewedWithItsRefreshTokenOrEndsInASignIn() = runBlocking {
        start().login("771234501", "Customer@2024")

        // The access token expired: the refresh token buys a new pair, which is kept.
        liveAccess.clear()
        // With no live access token, /auth/me fails, r1 is spent for pair 2, and /auth/me succeeds
        // with a2.
        assertNotNull(start().restoreSession())
        assertEquals("r2", start().cachedSession()?.refreshToken)
        assertEquals(listOf("/auth/login", "/auth/me", "/auth/refresh", "/auth/me"), paths.take(4))

        // The platform dropped both tokens: a new sign-in is needed.
        liveAccess.clear()
        liveRefresh.clear()
        // With both sets empty, /auth/me and the refresh both fail, so the restore gives null.
        assertNull(start().restoreSession())

        // Offline, the cached session is kept.
        server.shutdown()
        // With the server shut down, the cached r2 session is still returned rather than dropped.
        assertEquals("r2", start().restoreSession()?.refreshToken)
    }
}
