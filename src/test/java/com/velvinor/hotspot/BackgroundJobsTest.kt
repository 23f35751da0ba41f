/*
 * Runs the app's services, receivers and job services under Robolectric against two outside
 * processes: StandInApp's backend and a node script serving hotspot login and status pages on a
 * free local port. A service is started as Android would start it: the next recorded start intent
 * is taken and built with Robolectric. Network callbacks and broadcasts are fired by hand, then
 * awaitThat polls while advancing the main looper and letting the services' own threads run.
 * Results are read from posted notifications, pending jobs, FieldLog and PortalSessionRegistry.
 * The portal rule runs first, because StandInApp is configured with its port.
 */
package com.velvinor.hotspot

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import android.os.PersistableBundle
import androidx.lifecycle.Lifecycle
import com.google.firebase.messaging.RemoteMessage
import com.velvinor.hotspot.diagnostics.FieldLog
import com.velvinor.hotspot.push.VelvinorMessagingService
import com.velvinor.hotspot.usage.UsageStore
import com.velvinor.hotspot.usage.VelvinorFirewallService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.robolectric.shadows.ShadowNetworkCapabilities
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.velvinor.hotspot.monitor.PortalMonitorService
import com.velvinor.hotspot.monitor.PortalWatchJobService
import com.velvinor.hotspot.monitor.PortalMonitorDiagnostics
import com.velvinor.hotspot.monitor.PortalFieldConfidence
import com.velvinor.hotspot.monitor.PortalStatusParser
import com.velvinor.hotspot.system.CaptivePortalReceiver
import com.velvinor.hotspot.monitor.PortalSessionRegistry
import com.velvinor.hotspot.monitor.buildPortalSession
import com.velvinor.hotspot.testing.StandInApp
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The background jobs (services, receivers, job services) started and driven as Android would. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    /** stubs/hotspot.js, the MikroTik hotspot pages' stand-in, on a free port of this machine. */
    class HotspotPortal : ExternalResource() {
        /**
         * Binding port 0 lets the system pick a free port; the socket is closed at once and only
         * the number is kept, for the script and for HOTSPOT_PORTAL.
         */
        val port = ServerSocket(0).use { it.localPort }
        val url get() = "http://127.0.0.1:$port/"
        private var process: Process? = null

        override fun before() {
            // Walks up from the working directory through each parent until one holds
            // stubs/hotspot.js, so the test finds the script from the module or from a directory
            // above it; first throws if none does.
            val script = generateSequence(File("").absoluteFile) { it.parentFile }
                .map { File(it, "stubs/hotspot.js") }.first { it.isFile }
            // Output is discarded; the port accepting connections is the only sign that the script
            // is up.
            process = ProcessBuilder("node", script.path, "--port", "$port")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            // Tries a TCP connect up to 200 times, 25 ms apart, so for at least 5 seconds,
            // returning at the first success; after that the rule fails before the test runs.
            repeat(200) {
                if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
                Thread.sleep(25)
            }
            error("the hotspot stand-in did not start on port $port")
        }

        override fun after() {
            // Waits for the killed process to exit so the next test's rule starts its own on a
            // fresh port.
            process?.run { destroy(); waitFor() }
        }

        /** Signs [card] in on the hotspot's login form, as the sign-in page does. */
        fun signIn(card: String) {
            // Posts the card as both username and password; redirects are not followed, so the
            // check sees the login's 302 itself, and any other code fails the test.
            val http = URL(url + "login").openConnection() as HttpURLConnection
            http.instanceFollowRedirects = false
            http.requestMethod = "POST"
            http.doOutput = true
            http.outputStream.use { it.write("username=$card&password=$card".toByteArray()) }
            check(http.responseCode == 302) { "the hotspot refused $card" }
        }
    }

    /**
     * Order 0 starts the portal first, since the app rule below reads portal.port when it is
     * built.
     */
    @get:Rule(order = 0)
    val portal = HotspotPortal()

    @get:Rule(order = 1)
    val app = StandInApp(mapOf("HOTSPOT_PORTAL" to "127.0.0.1:${portal.port}"))

    /**
     * The compose rule is innermost, inside both servers.
     */
    @get:Rule(order = 2)
    val compose = createEmptyComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Looked up on each use rather than stored once.
     */
    private val notifications get() = context.getSystemService(NotificationManager::class.java)!!

    /** Lets the main looper and the services' own threads run until [condition] holds. */
    private fun awaitThat(what: String, seconds: Long = 20, condition: () -> Boolean) {
        // Each round idles the main looper by 100 ms of its clock, checks condition, then sleeps
        // 50 ms of real time for background threads. On timeout, the error lists every posted
        // notification's text and the last 4000 characters of FieldLog.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(50)
        }
        val posted = shadowOf(notifications).allNotifications.map { it.extras.getCharSequence("android.text") }
        error("never: $what; notifications: $posted; log: ${FieldLog.readAll().takeLast(4000)}")
    }

    /**
     * Body text of the notification posted with id, or null when none has that id.
     */
    private fun notificationText(id: Int): String? =
        shadowOf(notifications).getNotification(id)?.extras?.getCharSequence("android.text")?.toString()

    /** The service that [start] asked Android to start, created and started as Android would. */
    private inline fun <reified S : android.app.Service> started(start: () -> Unit): S {
        // Robolectric only records a startService call, so after start runs, recorded intents are
        // drained until one names S, skipping others. That intent builds the service, which is
        // created and run through onStartCommand with flags 0 and start id 1.
        start()
        val intent = generateSequence { shadowOf(context).nextStartedService }
            .firstOrNull { it.component?.className == S::class.java.name }
            ?: error("no start of ${S::class.java.simpleName}")
        return Robolectric.buildService(S::class.java, intent).create().startCommand(0, 1).get()
    }

    /** Wi-Fi comes up: the system calls every registered network callback. */
    private fun wifiAvailable() {
        // Calls onAvailable with the active network on every callback registered with the
        // connectivity shadow, since no real network change happens under Robolectric.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
    }

    @Test
    fun theMonitorReadsTheHotspotStatusPageAndShowsWhatIsLeft() {
        // The card is signed in on the portal first so its status page reports its figures, and
        // the registry session points the monitor at that page.
        portal.signIn("52005")
        // The sign-in page's session, as the sign-in screen captures it.
        PortalSessionRegistry.replace(context, buildPortalSession(portal.url + "status", null, null, null)!!)
        val service = started<PortalMonitorService> { PortalMonitorService.start(context) }
        wifiAvailable()
        // 5 GB less 3.2 GB used; 30 days less 12.
        awaitThat("the remaining figures in the notification") {
            // 5 GB less 3.2 GB used gives the 1.8 GB checked in the text of notification 4081.
            notificationText(4081)?.contains("المتبقي: 1.8 جيجا") == true
        }
        // Destroyed directly, since this test built the service rather than the system.
        service.onDestroy()
    }

    /** Taps the first clickable node that shows [text]. */
    private fun tapShown(text: String) {
        // Matches text as a substring; scrolling is tried and ignored when the node is not inside
        // a scrolling container.
        compose.onAllNodes(hasText(text, substring = true) and hasClickAction())[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    @Test
    fun aCardLinkedOnHomeAlertsBelowItsThresholdsAsLinkedAndAsEditedAndNotOnceUnlinked() {
        app.signIn(compose, "771234501", "Customer@2024")
        app.settle(compose) { app.shown(compose, "كرتك الحالي: 52005") }
        // 41002 has 150 MB and a day left; it is linked from Home to alert at 200 MB or one hour.
        tapShown("ربط كرت آخر")
        app.settle(compose) { app.shown(compose, "ربط كرت بحسابك") }
        // Fills the three fields in screen order: card 41002, 200 for the data threshold and 1 for
        // the time threshold.
        listOf("41002", "200", "1").forEachIndexed { i, v -> compose.onAllNodes(hasSetTextAction())[i].performTextInput(v) }
        tapShown("ربط الكرت")
        app.settle(compose) { app.shown(compose, "كرتك الحالي: 41002") }
        portal.signIn("41002")
        // This time the monitor reads the portal's JSON status path for card 41002.
        PortalSessionRegistry.replace(context, buildPortalSession(portal.url + "json/status", null, null, null)!!)
        val service = started<PortalMonitorService> { PortalMonitorService.start(context) }
        wifiAvailable()
        // The server's words for the alert that /alerts/raise put in the feed.
        val lowData = { shadowOf(notifications).allNotifications.any { it.channelId == "usage_alerts" && it.extras.getCharSequence("android.title") == "البيانات قاربت على النفاد" } }
        awaitThat("the low-data alert", condition = lowData)
        // Its alert edited on Home to 300 MB: the card kept on this device alerts again by it.
        notifications.cancelAll()
        tapShown("تعديل التنبيه")
        app.settle(compose) { app.shown(compose, "تنبيهات كرت 41002") }
        // The card's own rule, read with the editor, fills it first.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
        compose.onAllNodes(hasSetTextAction())[0].apply { performTextClearance(); performTextInput("300") }
        // Only a save button inside a dialog is pressed.
        compose.onAllNodes(hasText("حفظ", substring = true) and hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()
        // Waits up to 40 seconds, twice the default, since the alert needs a later reading of the
        // page.
        awaitThat("the alert by the new threshold", seconds = 40, condition = lowData)
        tapShown("تفاصيل الكرت")
        app.settle(compose) { app.shown(compose, "فك ربط الكرت") }
        tapShown("فك ربط الكرت")
        app.settle(compose) { app.shown(compose, "لن يظهر الكرت في حسابك") }
        // When several nodes show this text, the last one in the tree is pressed.
        compose.onAllNodes(hasText("فك الربط") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        app.settle(compose) { app.shown(compose, "لا يوجد كرت حالي مربوط بحسابك.") }
        notifications.cancelAll()
        // Two more readings of the page below the threshold raise nothing for the card.
        val polls = PortalMonitorDiagnostics.state.value.pollCount
        awaitThat("two more readings", seconds = 40) { PortalMonitorDiagnostics.state.value.pollCount >= polls + 2 }
        assertTrue(shadowOf(notifications).allNotifications.none { it.channelId == "usage_alerts" })
        service.onDestroy()
    }

    @Test
    fun joiningTheHotspotsWifiFollowsItsPortalAndNetwork() {
        app.signIn(compose, "771234501", "Customer@2024")
        // Starts off Wi-Fi. The active network is then given Wi-Fi transport, and the activity is
        // taken through STARTED to RESUMED so the screen reads the network again.
        app.settle(compose) { app.shown(compose, "غير متصل بواي فاي الشبكة") }
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        app.scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // The config's hotspot address answers with the sign-in page; the page's address is nour-net's.
        app.settle(compose) { app.shown(compose, "متصل بالشبكة · اضغط لتسجيل الدخول") && app.shown(compose, "شبكة النور") }
    }

    @Test
    fun aFeedPushBecomesANotificationWhoseTapOpensItsScreen() {
        app.signIn(compose, "771234501", "Customer@2024")
        app.settle(compose) { app.shown(compose, "كرتك الحالي: 52005") }
        // Created but never started; onMessageReceived is called directly with a RemoteMessage
        // built from a Bundle of the data fields.
        val push = Robolectric.buildService(VelvinorMessagingService::class.java).create().get()
        val data = mapOf("type" to "feed", "feed_id" to "f-77", "title" to "طلب الشحن", "body" to "تم قبول طلب الشحن", "payload_type" to "topup_decision")
        push.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
        // The same feed item pushed again shows once.
        push.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
        // Counts only notifications with this push's title; exactly one shows the repeated feed_id
        // was dropped.
        val posted = shadowOf(notifications).allNotifications.filter { it.extras.getCharSequence("android.title") == "طلب الشحن" }
        assertEquals(1, posted.size)
        // Launches the app with the intent saved in the notification's PendingIntent, as a tap
        // would, and waits for the wallet screen.
        app.launch(shadowOf(posted[0].contentIntent).savedIntent)
        app.settle(compose) { app.shown(compose, "محفظتي") && app.shown(compose, "رقم الحساب") }
    }

    @Test
    fun bootRearmsTheWatchTheMonitorAndTheFirewall() {
        // Sets up what boot should restore: a portal session, the firewall on with one blocked
        // package. The broadcast then goes only to the app's own package.
        portal.signIn("52005")
        PortalSessionRegistry.replace(context, buildPortalSession(portal.url + "status", null, null, null)!!)
        UsageStore.setFirewallEnabled(context, true)
        UsageStore.setBlocked(context, "com.example.game", true)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // After the looper runs the receiver, all recorded service starts are drained into a list
        // of class names.
        val starts = generateSequence { shadowOf(context).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(starts.toString(), PortalMonitorService::class.java.name in starts && VelvinorFirewallService::class.java.name in starts)
        val jobs = context.getSystemService(JobScheduler::class.java)!!.allPendingJobs
        // The boot receiver must also leave a persisted job with id 4081 pending.
        assertTrue(jobs.any { it.id == 4081 && it.isPersisted })
    }

    @Test
    fun aFieldLogExportHoldsItsEntries() {
        FieldLog.warn("NET", "انقطعت الشبكة")
        // The flush waits for a line that the log's writer has taken and not yet written.
        FieldLog.flushBlocking()
        // exportTo returning null fails here through !!; the file's text must start with the
        // export header and hold the entry with its level and tag.
        val export = FieldLog.exportTo(context)!!.readText()
        assertTrue(export, export.startsWith("# سجل إشعار الميداني") && export.contains("WARN [NET]"))
    }

    @Test
    fun aCrashOnAnyThreadLandsInTheFieldLog() {
        // VelvinorApp installed the crash handler when Android created it.
        Thread({ throw IllegalStateException("boom") }, "usage-worker").apply { start(); join() }
        // The handler's flush has written the entry by the time the thread ends.
        val log = FieldLog.readAll()
        // The entry's words pass the log's redaction (its blanked pattern), so its level and tag tell it.
        assertTrue(log.takeLast(4000), log.contains("ERR  [CRASH]"))
    }

    @Test
    fun whatIsLeftInTheStatusPagesTableCellsIsReadWithHighConfidence() {
        // Parses the status page's text with PortalStatusParser alone, without any service; both
        // remaining figures must come from table cells at HIGH confidence.
        portal.signIn("52005")
        val reading = PortalStatusParser().read(URL(portal.url + "status").readText())
        assertEquals(PortalFieldConfidence.HIGH, reading.snapshot.dataRemainingBytes?.confidence)
        assertEquals(PortalFieldConfidence.HIGH, reading.snapshot.timeRemainingSeconds?.confidence)
    }

    @Test
    fun thePeriodicWatchAnnouncesAFeedEntryThatCameSinceItsLastRun() {
        app.signIn(compose, "771234501", "Customer@2024")
        app.settle(compose) { app.shown(compose, "كرتك الحالي: 52005") }
        // The job's parameters as JobScheduler hands them over (the constructor is hidden from apps).
        val params = JobParameters::class.java.constructors.first { it.parameterCount == 13 }
            .newInstance(null, null, 4081, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null) as JobParameters
        // Each run builds a fresh job service and requires onStartJob to return true, meaning work
        // goes on off the main thread. It waits until the shadow reports the job finished, then
        // destroys the service.
        fun runWatch() {
            val job = Robolectric.buildService(PortalWatchJobService::class.java).create().get()
            assertTrue(job.onStartJob(params))
            awaitThat("the watch's run to finish") { shadowOf(job).isJobFinished }
            job.onDestroy()
        }
        // The first run only records what the feed holds.
        runWatch()
        // The first run has no earlier record, so it posts nothing for items already in the feed.
        assertTrue(shadowOf(notifications).allNotifications.none { it.channelId == "usage_alerts" })
        val token = Regex("\"access_token\":\"([^\"]+)\"")
            .find(app.call("POST", "/auth/login", """{"phone":"771234501","password":"Customer@2024"}"""))!!.groupValues[1]
        // Raises a days alert for card 52005 through the alerts route, with a token from a direct
        // login; the second run must post exactly one usage alert, with the server's title.
        app.call("POST", "/alerts/raise", """{"card_username":"52005","kind":"days","remaining_days":2}""", token)
        runWatch()
        val posted = shadowOf(notifications).allNotifications.filter { it.channelId == "usage_alerts" }
        assertEquals(posted.map { it.extras.getCharSequence("android.text") }.toString(), 1, posted.size)
        assertEquals("وقت الكرت قارب على الانتهاء", posted[0].extras.getCharSequence("android.title"))
    }

    @Test
    fun aCaptiveWifiWhileTheAppIsAwayPostsTheSignInNoticeAndRearmsTheWatch() {
        // Marks that no screen of the app is showing, the case in which the notice is expected.
        PortalMonitorDiagnostics.appInForeground = false // no screen of the app is showing
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val portalWifi = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        }
        // The active network now reports Wi-Fi with the captive-portal capability; the broadcast
        // below carries that same network to CaptivePortalReceiver.
        shadowOf(connectivity).setNetworkCapabilities(network, portalWifi)
        // What the system's network callback delivers to the watcher's PendingIntent.
        context.sendBroadcast(Intent(context, CaptivePortalReceiver::class.java).putExtra(ConnectivityManager.EXTRA_NETWORK, network))
        // Waits for both the sign-in notice and a pending job with id 7302.
        awaitThat("the sign-in notice and the re-arm job") {
            shadowOf(notifications).allNotifications.any { it.extras.getCharSequence("android.title") == "سجّل دخولك عبر إشعار" } &&
                context.getSystemService(JobScheduler::class.java)!!.allPendingJobs.any { it.id == 7302 }
        }
    }

    @Test
    fun signingInOnTheNetworksPageKeepsItsSessionAndStartsTheMonitor() {
        // Starts with no session, so the null check after the capture shows the card alone keeps
        // nothing.
        PortalSessionRegistry.clear(context)
        app.signIn(compose, "771234501", "Customer@2024")
        app.settle(compose) { app.shown(compose, "كرتك الحالي: 52005") }
        // On the hotspot's Wi-Fi the page opens bound to it.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        app.scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        app.settle(compose) { app.shown(compose, "اضغط لتسجيل الدخول") }
        compose.onAllNodes(hasText("اضغط لتسجيل الدخول", substring = true) and hasClickAction())[0].apply { runCatching { performScrollTo() } }.performClick()
        app.settle(compose) { app.shown(compose, "لم نقرأ رقم الكرت؟") }
        // While the page is open, the process is bound to the active Wi-Fi network.
        assertEquals(connectivity.activeNetwork, connectivity.boundNetworkForProcess)
        // The page's login form is sent with a card, as the page's script reports it: the card is
        // offered, and nothing is kept before the router answers.
        val page = generateSequence(listOf(ShadowDialog.getLatestDialog().window!!.decorView)) { views ->
            views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<WebView>().first()
        // Calls the bridge method captured by reflection with card and password, as the page's
        // script would; the screen then shows the card masked and the registry stays empty.
        val bridge = shadowOf(page).getJavascriptInterface("VelvinorPortal")
        bridge.javaClass.getMethod("captured", String::class.java, String::class.java).invoke(bridge, "41002", "41002")
        app.settle(compose) { app.shown(compose, "41•02") }
        assertNull(PortalSessionRegistry.current(context))
        // The form reaches the router, and the page lands on its status page.
        portal.signIn("41002")
        // Calls the client's onPageFinished by hand with the status URL, as the WebView would
        // after the login redirect.
        shadowOf(page).webViewClient.onPageFinished(page, portal.url + "status")
        // Waits until the session is kept and the process binding is cleared, then checks the kept
        // status URL is the page that finished.
        app.settle(compose) { PortalSessionRegistry.current(context) != null && connectivity.boundNetworkForProcess == null }
        assertEquals(portal.url + "status", PortalSessionRegistry.current(context)!!.statusUrl)
        // The monitor's first reading shows what is left of the card: 150 MB.
        val service = started<PortalMonitorService> { }
        wifiAvailable()
        // The first reading for card 41002 shows 150 MB left.
        awaitThat("the remaining data in the notification") { notificationText(4081)?.contains("المتبقي: 150 ميجا") == true }
        service.onDestroy()
        // Clears the session this test kept so it does not carry into another test.
        PortalSessionRegistry.clear(context)
    }
}
