package com.velvinor.hotspot.usage

import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.INetworkStatsService
import android.net.NetworkTemplate
import android.os.Looper
import android.os.Process
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.velvinor.hotspot.BackgroundJobsTest
import com.velvinor.hotspot.monitor.PortalMonitorService
import com.velvinor.hotspot.monitor.PortalSessionRegistry
import com.velvinor.hotspot.monitor.buildPortalSession
import com.velvinor.hotspot.testing.StandInApp
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone

/** The device's usage monitor from the customer's hub, over per-app Wi-Fi counters seeded below. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsageMonitorTest.WifiStatsManager::class, UsageMonitorTest.WifiStats::class])
// The listing test runs first: it counts the alert that the first load of the class's run posts.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class UsageMonitorTest {
    /** Robolectric has no NetworkStatsManager: this one answers the summary from [usage]. */
    @Implements(NetworkStatsManager::class)
    class WifiStatsManager {
        @Implementation
        fun querySummary(networkType: Int, subscriberId: String?, startTime: Long, endTime: Long): NetworkStats =
            ReflectionHelpers.callConstructor(
                NetworkStats::class.java,
                from(Context::class.java, null), from(NetworkTemplate::class.java, null),
                from(Int::class.javaPrimitiveType, 0), from(Long::class.javaPrimitiveType, startTime),
                from(Long::class.javaPrimitiveType, endTime), from(INetworkStatsService::class.java, null),
            )

        /** The whole device's use over any span: the seeded apps' sums. */
        @Implementation
        fun querySummaryForUser(networkType: Int, subscriberId: String?, startTime: Long, endTime: Long): NetworkStats.Bucket =
            NetworkStats.Bucket().also {
                ReflectionHelpers.setField(it, "mRxBytes", usage.values.sumOf { u -> u.first })
                ReflectionHelpers.setField(it, "mTxBytes", usage.values.sumOf { u -> u.second })
            }
    }

    /** A summary's buckets: one per seeded uid (download, upload). */
    @Implements(NetworkStats::class)
    class WifiStats {
        private val left by lazy { ArrayDeque(usage.toList()) }

        @Implementation
        protected fun __constructor__(
            context: Context?, template: NetworkTemplate?, flags: Int, start: Long, end: Long, service: INetworkStatsService?,
        ) = growth.forEach { (uid, g) -> usage[uid] = usage.getValue(uid).let { (it.first + g) to it.second } }

        @Implementation
        fun hasNextBucket(): Boolean = left.isNotEmpty()

        @Implementation
        fun getNextBucket(bucket: NetworkStats.Bucket): Boolean {
            val (uid, bytes) = left.removeFirstOrNull() ?: return false
            ReflectionHelpers.setField(bucket, "mUid", uid)
            ReflectionHelpers.setField(bucket, "mRxBytes", bytes.first)
            ReflectionHelpers.setField(bucket, "mTxBytes", bytes.second)
            return true
        }

        @Implementation
        fun close() = Unit
    }

    companion object {
        val usage = LinkedHashMap<Int, Pair<Long, Long>>()
        /** Download added to a uid at each read, as if it kept moving data. */
        val growth = HashMap<Int, Long>()
        const val MB = 1024L * 1024L
    }

    @get:Rule(order = 0)
    val app = StandInApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @get:Rule(order = 2)
    val portal = BackgroundJobsTest.HotspotPortal()

    private val context: Application = ApplicationProvider.getApplicationContext()

    /** Two apps installed, their Wi-Fi use today, and Usage access granted to this app. */
    @Before
    fun seed() {
        listOf(Triple(10_201, "com.example.chat", "Falcon Chat"), Triple(10_202, "com.example.maps", "Map Guide"))
            .forEach { (uid, pkg, label) ->
                shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                    packageName = pkg
                    applicationInfo = ApplicationInfo().apply { packageName = pkg; this.uid = uid; nonLocalizedLabel = label }
                })
            }
        growth.clear()
        // Each test starts with no app alerted yet.
        context.getSharedPreferences("velvinor_usage", Context.MODE_PRIVATE).edit().clear().commit()
        usage[10_201] = 550 * MB to 50 * MB
        usage[10_202] = 30 * MB to 10 * MB
        Shadow.extract<ShadowContextImpl>(context.baseContext).setSystemService(
            Context.NETWORK_STATS_SERVICE,
            ReflectionHelpers.callConstructor(
                NetworkStatsManager::class.java,
                from(Context::class.java, context), from(INetworkStatsService::class.java, null),
            ),
        )
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
    }

    @Test
    fun theMonitorListsTheAppsWithTheirUseAndAlertsOnTheOneOverTheThreshold() {
        // The device's total for today, then each app below it with its own use (down plus up).
        openMonitor()
        val list = compose.onAllNodes(hasScrollAction())[0]
        list.performScrollToNode(hasText("Falcon Chat"))
        app.settle(compose) { app.shown(compose, "600 MB") }
        list.performScrollToNode(hasText("Map Guide"))
        app.settle(compose) { app.shown(compose, "40.0 MB") }
        val alerts = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence("android.text").toString() }
        assertEquals(1, alerts.size)
        assertEquals(true, alerts[0].contains("Falcon Chat"))
    }

    /** The privacy note, where it shows (a run of this class may have passed it before), passed with the grant in place. */
    private fun passPrivacyNote() {
        app.settle(compose) { app.shown(compose, "خصوصية بيانات الاستهلاك") || app.shown(compose, "إجمالي الاستهلاك") }
        if (app.shown(compose, "خصوصية بيانات الاستهلاك")) compose.onAllNodes(hasText("متابعة") and hasClickAction())[0].performClick()
    }

    /** From Home to the monitor's overview (today's total shown), the privacy note passed. */
    private fun openMonitor() {
        app.signIn(compose, "771234501", "Customer@2024")
        app.settle(compose) { app.shown(compose, "52005") }
        openMonitorFromHome()
    }

    private fun openMonitorFromHome() {
        compose.onAllNodesWithContentDescription("الخدمات")[0].performClick()
        app.settle(compose) { app.shown(compose, "الإنترنت المنزلي") }
        // The hub's last tile lies under the bottom bar: its click action is used, as a tap would.
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("استهلاك الجهاز"))
        compose.onAllNodes(hasText("استهلاك الجهاز") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        passPrivacyNote()
        app.settle(compose) { app.shown(compose, "640 MB") }
    }

    @Test
    fun theOverviewChartShowsATouchedHourAndTheInsightCardsNameTheTopApp() {
        openMonitor()
        val list = compose.onAllNodes(hasScrollAction())[0]
        list.performScrollToNode(hasText("الأكثر استهلاكاً"))
        app.settle(compose) { app.shown(compose, "Falcon Chat") && app.shown(compose, "أعلى ساعة") }
        list.performScrollToNode(hasContentDescription("مخطط الاستهلاك"))
        // The middle of 24 hourly columns is the one from noon; a second tap lets it go.
        val chart = compose.onAllNodesWithContentDescription("مخطط الاستهلاك")[0]
        chart.performTouchInput { click(center) }
        app.settle(compose) { app.shown(compose, "12:00 · ↓") }
        chart.performTouchInput { click(center) }
        app.settle(compose) { app.shown(compose, "اضغط عموداً لتفاصيله") }
    }

    @Test
    fun thePinnedLiveAppComesFirstAmongTheAppsMovingData() {
        openMonitor()
        growth[10_201] = 2 * MB
        growth[10_202] = MB
        compose.onAllNodes(hasText("مباشر") and hasClickAction())[0].performClick()
        // The rows come below the speed card once a tick has seen the apps move.
        val list = compose.onAllNodes(hasScrollAction())[0]
        app.settle(compose) { runCatching { list.performScrollToNode(hasText("Map Guide")) }.isSuccess }
        assertEquals(true, app.shown(compose, "التطبيقات النشطة"))
        fun top(label: String) = compose.onAllNodesWithText(label).fetchSemanticsNodes()[0].boundsInRoot.top
        assertEquals(true, top("Falcon Chat") < top("Map Guide"))
        // The second row's pin lifts the slower app above the faster one.
        compose.onAllNodesWithContentDescription("تثبيت في الأعلى")[1].performClick()
        app.settle(compose) { top("Map Guide") < top("Falcon Chat") }
    }

    @Test
    fun theSortAndFilterChipsOrderAndNarrowTheAppsTab() {
        openMonitor()
        compose.onAllNodes(hasText("التطبيقات") and hasClickAction())[0].performClick()
        app.settle(compose) { app.shown(compose, "الأقل استهلاكاً") && app.shown(compose, "Map Guide") }
        fun top(label: String) = compose.onAllNodesWithText(label).fetchSemanticsNodes()[0].boundsInRoot.top
        assertEquals(true, top("Falcon Chat") < top("Map Guide"))
        compose.onAllNodes(hasText("الأقل استهلاكاً") and hasClickAction())[0].performClick()
        app.settle(compose) { top("Map Guide") < top("Falcon Chat") }
        // Nothing is blocked, so the blocked filter leaves no app.
        compose.onAllNodes(hasText("المحظورة") and hasClickAction())[0].performClick()
        app.settle(compose) { !app.shown(compose, "Falcon Chat") && !app.shown(compose, "Map Guide") }
    }

    @Test
    fun theOverviewsCardChoiceOffersACardLinkedOnHomeWhoseHotspotSessionIsFollowed() {
        // Robolectric makes an Application for each test; the view models' factory keeps the first it met.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        app.signIn(compose, "771234501", "Customer@2024")
        app.settle(compose) { app.shown(compose, "كرتك الحالي: 52005") }
        // The monitor, opened once before the card is linked, keeps its model for the activity's life.
        openMonitorFromHome()
        compose.onAllNodesWithContentDescription("رجوع")[0].performClick()
        app.settle(compose) { app.shown(compose, "الإنترنت المنزلي") }
        // The hub's card of the current card leads Home.
        compose.onAllNodes(hasText("آخر مزامنة", substring = true) and hasClickAction())[0].performScrollTo().performClick()
        app.settle(compose) { app.shown(compose, "كرتك الحالي: 52005") }
        compose.onAllNodes(hasText("ربط كرت آخر") and hasClickAction())[0].apply { runCatching { performScrollTo() } }.performClick()
        app.settle(compose) { app.shown(compose, "ربط كرت بحسابك") }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("41002")
        compose.onAllNodes(hasText("ربط الكرت") and hasClickAction())[0].performClick()
        app.settle(compose) { app.shown(compose, "تم ربط الكرت 41002.") }
        compose.onAllNodes(hasText("تم") and hasClickAction())[0].performClick()
        // The card signs in on the hotspot and the portal monitor follows its session, tallying the Wi-Fi use.
        portal.signIn("41002")
        PortalSessionRegistry.replace(context, buildPortalSession(portal.url + "json/status", null, null, null)!!)
        PortalMonitorService.start(context)
        val service = Robolectric.buildService(PortalMonitorService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1).get()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        // Its readings come in real time, the first only a baseline.
        repeat(400) { if ("41002" !in CardUsageTally.cards(context)) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) } }
        service.onDestroy()
        // Back up Home, where the link was scrolled to, to its top bar.
        compose.onAllNodesWithContentDescription("الخدمات")[0].performScrollTo()
        openMonitorFromHome()
        compose.onAllNodes(hasText("الجهاز كاملاً") and hasClickAction())[0].performClick()
        app.settle(compose) { app.shown(compose, "كرت ـ 1002") && app.shown(compose, "شبكة النور") }
    }

    @Test
    fun theOverviewsCustomRangePickedUnderItsChipBecomesThePeriod() {
        openMonitor()
        compose.onAllNodes(hasText("مخصص") and hasClickAction())[0].performClick()
        val list = compose.onAllNodes(hasScrollAction())[0]
        app.settle(compose) { runCatching { list.performScrollToNode(hasText("عرض الفترة")) }.isSuccess }
        // The first and second day of the month shown first; a day cell reads as its whole date, e.g. "Tuesday, December 1, 2026".
        compose.onAllNodes(hasText(" 1, ", substring = true) and hasClickAction())[0].performClick()
        compose.onAllNodes(hasText(" 2, ", substring = true) and hasClickAction())[0].performClick()
        compose.onAllNodes(hasText("عرض الفترة") and hasClickAction())[0].performClick()
        list.performScrollToNode(hasText("استهلاك الفترة المختارة"))
        app.settle(compose) { app.shown(compose, "استهلاك الفترة المختارة") && app.shown(compose, "من 1/") }
    }

    @Test
    fun theWindowOfTwoDaysOverASpringForwardKeepsBothDays() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            // 9 March 2025 lasts 23 hours there.
            val noon = Calendar.getInstance().apply { clear(); set(2025, Calendar.MARCH, 9, 12, 0) }.timeInMillis
            assertEquals(2, UsageWindow.of(UsagePeriod.Custom, noon, noon + 86_400_000L).columns)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
