package com.velvinor.hotspot.admin

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.velvinor.hotspot.security.SecureTokenStore
import com.velvinor.hotspot.testing.StandInApp
import com.velvinor.hotspot.update.AppUpdater
import com.velvinor.hotspot.update.UpdateState
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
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

    /** The admin signs in, passes the 2FA gate and opens «المزيد» at its settings tab ([meanwhile] runs once past the gate). */
    private fun openSettings(meanwhile: () -> Unit = {}) {
        app.openAdminConsole(compose)
        meanwhile()
        compose.onAllNodes(hasText("المزيد") and hasClickAction())[0].performClick()
        app.settle(compose) { app.shown(compose, "الإعدادات") }
        compose.onAllNodes(hasText("الإعدادات") and hasClickAction())[0].performClick()
        app.settle(compose) { app.shown(compose, "رفع إصدار جديد") && app.shown(compose, "رفع صورة إعلانية") && app.shown(compose, "حفظ التغييرات") }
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

    private fun png() = ByteArrayOutputStream().also {
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(1200, 600, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** Robolectric issue #8460: the banner's dialog (text fields in a scrolling column) never idles on a sized screen. */
    @Test
    @Config(qualifiers = "notnight")
    fun aBannerTheAdminUploadsShowsOnTheCustomersHome() {
        openSettings()
        tap("➕ رفع صورة إعلانية")
        pick("summer.png", png())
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

    /** Robolectric issue #8460: the diagnostics dialog (a scrolling column) never idles on a sized screen. */
    @Test
    @Config(qualifiers = "notnight")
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
        // The portal diagnostics over it, with the card this account has linked.
        tap("🔎")
        app.settle(compose) { app.shown(compose, "تشخيص عمل التطبيق") }
        assertTrue(texts().zipWithNext().any { it == "الكرت المربوط" to "52005" })
        tap("إغلاق")
        tap("رجوع")
        app.settle(compose) { !app.shown(compose, "حدث على هذا الجهاز") }
    }

    /** A banner uploaded as the admin's app sends it, on the session that passed the gate. */
    private fun upload(title: String) {
        val form = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM).addFormDataPart("title", title)
            .addFormDataPart("image", "b.jpg", okhttp3.RequestBody.create(null, png())).build()
        val token = SecureTokenStore(context, Gson()).load()!!.accessToken
        okhttp3.OkHttpClient().newCall(
            okhttp3.Request.Builder().url(app.apiBase + "platform/banners").header("Authorization", "Bearer $token").post(form).build(),
        ).execute().close()
    }

    /** The titles of the banners customers are shown, in their order. */
    private fun shownBanners() = Regex("\"title\":\"([^\"]+)").findAll(app.call("GET", "/app/banners")).map { it.groupValues[1] }.toList()

    @Test
    fun bannersAreReorderedHiddenAndDeletedForCustomers() {
        openSettings { upload("عرض الصيف"); upload("عرض الخريف") }
        app.settle(compose) { app.shown(compose, "عرض الخريف") }
        tap("↓")
        app.settle(compose) { app.shown(compose, "تم الترتيب.") }
        assertEquals(listOf("عرض الخريف", "عرض الصيف"), shownBanners())
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("عرض الخريف")))[0].performScrollTo().performClick()
        app.settle(compose) { app.shown(compose, "تم الإيقاف.") }
        assertEquals(listOf("عرض الصيف"), shownBanners())
        compose.onAllNodes(hasText("🗑") and hasClickAction())[1].performScrollTo().performClick()
        app.settle(compose) { app.shown(compose, "حذف الصورة الإعلانية") }
        compose.onAllNodes(hasText("حذف") and hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()
        app.settle(compose) { app.shown(compose, "تم الحذف.") }
        assertEquals(emptyList<String>(), shownBanners())
    }

    @Test
    fun aReleaseIsMadeMandatoryAndAnnouncedToTheCustomers() {
        openSettings()
        tap("تحديث إجباري")
        app.settle(compose) { app.shown(compose, "جعل 1.1 إجباري؟") }
        tap("اجعله إجباري")
        app.settle(compose) { app.shown(compose, "صار الإصدار 1.1 إجباري.") }
        tap("تم")
        app.settle(compose) { app.shown(compose, "إلغاء الإجبار") }
        tap("إشعار المستخدمين")
        app.settle(compose) { app.shown(compose, "إشعار الكل بالإصدار 1.1؟") }
        tap("أرسل الآن")
        app.settle(compose) { app.shown(compose, "انرسل الإشعار للكل.") }
        val login = app.call("POST", "/auth/login", """{"phone":"771234501","password":"Customer@2024"}""")
        val token = Regex("\"access_token\":\"([^\"]+)").find(login)!!.groupValues[1]
        assertTrue(app.call("GET", "/notifications/feed", token = token).contains("الإصدار 1.1"))
    }

    @Test
    @Config(qualifiers = "notnight")
    fun anApkOfAnotherAppIsRefusedBeforeUpload() {
        openSettings()
        shadowOf(context.packageManager).setPackageArchiveInfo(
            File(context.cacheDir, "release-upload.apk").path,
            PackageInfo().apply { packageName = "com.example.other"; versionName = "9.0"; longVersionCode = 900 },
        )
        tap("رفع إصدار جديد")
        tap("اختيار ملف APK")
        pick("other.apk", ByteArray(1024))
        app.settle(compose) { app.shown(compose, "الملف لتطبيق آخر (com.example.other).") }
        assertTrue(app.shown(compose, "اختر APK آخر") && !app.shown(compose, "نشر الإصدار"))
    }
}
