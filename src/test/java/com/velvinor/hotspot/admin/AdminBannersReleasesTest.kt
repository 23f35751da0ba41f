package com.velvinor.hotspot.admin

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.velvinor.hotspot.nav.DeepLinks
import com.velvinor.hotspot.security.SecureTokenStore
import com.velvinor.hotspot.testing.StandInApp
import com.velvinor.hotspot.update.AppUpdater
import com.velvinor.hotspot.update.UpdateState
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The admin console's promo banners and app releases, and the field log, from MainActivity against the
 * backend stand-in: a banner the admin uploads shows on the customer's Home; a release published as
 * mandatory makes the app's update check insist; the field log lists what the app logged.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h880dp")
class AdminBannersReleasesTest {
    @get:Rule(order = 0)
    val app = StandInApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** AppUpdater lives as long as the test process: the next test starts with nothing offered. */
    @After
    fun closeUpdate() {
        AppUpdater.dialogOpen = false
        @Suppress("UNCHECKED_CAST")
        (AppUpdater::class.java.getDeclaredField("state\$delegate").apply { isAccessible = true }
            .get(AppUpdater) as MutableState<UpdateState>).value = UpdateState.Idle
    }

    private fun tap(text: String) {
        val node = compose.onAllNodes(hasText(text) and hasClickAction())[0]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun texts() = compose.onAllNodes(SemanticsMatcher("text") { SemanticsProperties.Text in it.config })
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /** The authenticator app's code for [secret] (RFC 6238: HMAC-SHA1, 30-second steps, 6 digits). */
    private fun totp(secret: String): String {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val bits = secret.replace(" ", "").map { alphabet.indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
        val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
            .doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array())
        val at = mac.last().toInt() and 0x0f
        val value = ByteBuffer.wrap(mac, at, 4).int and 0x7fffffff
        return (value % 1_000_000).toString().padStart(6, '0')
    }

    /** The admin signs in, passes the 2FA gate and opens «المزيد» at its settings tab. */
    private fun openSettings() {
        app.signIn(compose, "700998804", "Admin@2024")
        app.settle(compose) { app.shown(compose, "رصيد المحفظة") }
        DeepLinks.capture(DeepLinks.intent(context, DeepLinks.TARGET_ADMIN_NETWORKS, null))
        app.settle(compose) { app.shown(compose, "احمِ لوحة المنصة") }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Admin@2024")
        compose.onAllNodes(hasText("متابعة") and hasClickAction())[0].performClick()
        app.settle(compose) { app.shown(compose, "اربط تطبيق المصادقة") }
        val secret = texts().first { Regex("^[A-Z2-7]{4}( [A-Z2-7]{4})+$").matches(it) }
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(totp(secret))
        app.settle(compose) { app.shown(compose, "شبكة النور") }
        compose.onAllNodes(hasText("المزيد") and hasClickAction())[0].performClick()
        app.settle(compose) { app.shown(compose, "الإعدادات") }
        compose.onAllNodes(hasText("الإعدادات") and hasClickAction())[0].performClick()
        app.settle(compose) { app.shown(compose, "رفع إصدار جديد") && app.shown(compose, "رفع صورة إعلانية") }
    }

    /** The system picker, played here: it answers the app's request with [bytes] under [name]. */
    private fun pick(name: String, bytes: ByteArray) {
        val uri = Uri.parse("content://com.velvinor.test/$name")
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        app.scenario!!.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /** Robolectric issue #8460: the banner's dialog (text fields in a scrolling column) never idles on a sized screen. */
    @Test
    @Config(qualifiers = "notnight")
    fun aBannerTheAdminUploadsShowsOnTheCustomersHome() {
        openSettings()
        tap("➕ رفع صورة إعلانية")
        val png = ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(1200, 600, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        pick("summer.png", png)
        app.settle(compose) { app.shown(compose, "بيانات الصورة") }
        compose.onAllNodes(hasSetTextAction() and hasText("اسم للصورة (اختياري)"))[0].performTextInput("عرض الصيف")
        tap("رفع")
        app.settle(compose) { app.shown(compose, "تم رفع الصورة") && app.shown(compose, "عرض الصيف") }

        SecureTokenStore(context, Gson()).clear()
        app.signIn(compose, "771234501", "Customer@2024")
        app.settle(compose) { compose.onAllNodesWithContentDescription("عرض الصيف").fetchSemanticsNodes().isNotEmpty() }
    }

    /** The device's package parser, played by Robolectric, reads the picked file as release 1.2 (189) of this app. */
    @Test
    @Config(qualifiers = "notnight")
    fun aReleasePublishedAsMandatoryMakesTheAppInsistOnUpdating() {
        openSettings()
        shadowOf(context.packageManager).setPackageArchiveInfo(
            File(context.cacheDir, "release-upload.apk").path,
            PackageInfo().apply { packageName = context.packageName; versionName = "1.2"; longVersionCode = 189 },
        )
        tap("رفع إصدار جديد")
        app.settle(compose) { app.shown(compose, "نشر إصدار جديد") }
        tap("اختيار ملف APK")
        pick("velvinor-1.2.apk", ByteArray(4096) { it.toByte() })
        app.settle(compose) { app.shown(compose, "1.2 (189)") }
        compose.onAllNodes(hasSetTextAction() and hasText("الجديد في هذا الإصدار (سطر لكل نقطة)"))[0].performTextInput("إصلاح الدفع")
        compose.onAllNodes(hasText("تحديث إجباري") and isToggleable())[0].performClick()
        tap("نشر الإصدار")
        app.settle(compose) { app.shown(compose, "انتشر الإصدار 1.2.") }

        // The check the app makes past its splash (UpdateHost); its sheet animates without end, so it is read here.
        runBlocking { AppUpdater.checkQuietly(context) }
        assertEquals("1.2", AppUpdater.available?.versionName)
        assertTrue(AppUpdater.available!!.mandatory && AppUpdater.dialogOpen)
    }

    @Test
    fun theFieldLogListsWhatTheAppLogged() {
        app.signIn(compose, "771234501", "Customer@2024")
        app.settle(compose) { app.shown(compose, "52005") }
        compose.onNodeWithContentDescription("حسابي").performClick()
        app.settle(compose) { app.shown(compose, "بياناتي") }
        tap("الإعدادات")
        app.settle(compose) { app.shown(compose, "ابحث في الإعدادات") }
        tap("المساعدة والدعم")
        tap("سجل التشخيص")
        app.settle(compose) { app.shown(compose, "حدث على هذا الجهاز") }
        // The sign-in's requests, each logged by ApiClient under the API tag.
        assertTrue(texts().count { it.trim() == "API" } > 0)
        tap("رجوع")
        app.settle(compose) { !app.shown(compose, "حدث على هذا الجهاز") }
    }
}
