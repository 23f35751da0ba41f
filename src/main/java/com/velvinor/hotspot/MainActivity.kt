package com.velvinor.hotspot

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.velvinor.hotspot.admin.AdminTopupAlertService
import com.velvinor.hotspot.admin.AlertSound
import com.velvinor.hotspot.di.AppContainer
import com.velvinor.hotspot.monitor.PortalMonitorDiagnostics
import com.velvinor.hotspot.monitor.PortalMonitorService
import com.velvinor.hotspot.monitor.PortalWatchJobService
import com.velvinor.hotspot.nav.DeepLinks
import com.velvinor.hotspot.share.SharedReceiptStore
import com.velvinor.hotspot.system.CaptivePortalSignInSession
import com.velvinor.hotspot.system.CaptivePortalWatcher
import com.velvinor.hotspot.system.NetworkRouting
import com.velvinor.hotspot.ui.HotspotApp
import com.velvinor.hotspot.ui.components.dismissKeyboardOnTap
import com.velvinor.hotspot.update.AppUpdater
import com.velvinor.hotspot.update.MainActivityVisibility

/** The Activity hosts the whole Compose tree. */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Record the captive-portal sign-in session from the launching Intent first, and adopt
        // the network it carries, if any.
        CaptivePortalSignInSession.capture(intent)
        CaptivePortalWatcher.networkFrom(intent)?.let { CaptivePortalSignInSession.adoptNetwork(it) }
        DeepLinks.capture(intent)
        // An update notification tap launches us here; hand it to the updater.
        if (intent?.getBooleanExtra("velvinor_open_update", false) == true) AppUpdater.requestOpen()
        // Watch for captive portals.
        CaptivePortalWatcher.register(applicationContext)
        // Pick up a shared receipt carried by the launching Intent, then clean up old ones.
        SharedReceiptStore.capture(applicationContext, intent, coldStart = true)
        SharedReceiptStore.sweep(applicationContext)

        // Runs on each Activity creation, so the prompt can reappear until the permission is
        // granted.
        requestNotificationPermission()
        PortalWatchJobService.schedule(applicationContext)
        NetworkRouting.init(applicationContext)

        // Edge-to-edge window; imePadding() at the root keeps inputs above the keyboard.
        enableEdgeToEdge()
        setContent {
            // remember keeps one AppContainer across recompositions; a recreated Activity builds a
            // new one.
            val container = remember { AppContainer(applicationContext) }
            // imePadding() lifts everything to the keyboard's top edge; dismissKeyboardOnTap()
            // hides the keyboard when the area behind the fields is tapped.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding()
                    .dismissKeyboardOnTap(),
                contentAlignment = Alignment.TopStart,
            ) {
                HotspotApp(container = container)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Opening the app silences any ringing admin alarm.
        AlertSound.stop()
        PortalMonitorDiagnostics.appInForeground = true
        MainActivityVisibility.visible = true
        // Opening the app resumes the portal monitor.
        PortalMonitorService.resume(applicationContext)
        // Registered again on every resume as well as in onCreate.
        CaptivePortalWatcher.register(applicationContext)
        // Keep the admin top-up alert service in step with the current settings.
        AdminTopupAlertService.sync(applicationContext)
    }

    override fun onPause() {
        // Cleared on every pause, mirroring the flags set in onResume.
        PortalMonitorDiagnostics.appInForeground = false
        MainActivityVisibility.visible = false
        super.onPause()
    }

    // A new Intent delivered to the running Activity.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the Activity's stored Intent, so later reads of intent see this one rather than
        // the launching Intent.
        setIntent(intent)
        // Handle the new Intent the same way as the launching one.
        CaptivePortalSignInSession.capture(intent)
        CaptivePortalWatcher.networkFrom(intent)?.let { CaptivePortalSignInSession.adoptNetwork(it) }
        DeepLinks.capture(intent)
        if (intent.getBooleanExtra("velvinor_open_update", false)) AppUpdater.requestOpen()
        // coldStart = false marks a receipt that arrived while the Activity was already running;
        // onCreate passes true.
        SharedReceiptStore.capture(applicationContext, intent, coldStart = false)
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on earlier
        // versions there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Registered as a property initializer so it exists before onCreate reaches launch();
     * registering after the Activity is started is not allowed. The result is ignored, so a denial
     * changes nothing here.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* nothing */ }
}
