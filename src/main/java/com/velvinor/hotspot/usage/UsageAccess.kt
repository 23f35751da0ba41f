package com.velvinor.hotspot.usage

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Process
import android.provider.Settings

/**
 * Checks and routes to the "Usage access" special app access the usage dashboard needs.
 */
object UsageAccess {

    /** True once the user has granted Usage access to this app. */
    fun hasUsageAccess(context: Context): Boolean {
        // If the AppOps service is unavailable, this reads as no access.
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
            ?: return false
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // unsafeCheckOpNoThrow replaces checkOpNoThrow, which is deprecated from API 29.
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName,
            )
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName,
            )
        }
        // Only MODE_ALLOWED counts. MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all read as not
        // granted.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /** Intent that opens the system's Usage-access screen. */
    fun usageAccessIntent(context: Context): android.content.Intent {
        // Falls back to the app-details screen when the Usage-access screen
        // can't be resolved.
        val intent = android.content.Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Some devices have no activity for this action, and starting it there would throw
        // ActivityNotFoundException. NEW_TASK lets a non-Activity context start it.
        if (context.packageManager.resolveActivity(intent, 0) != null) return intent
        // The package URI opens the details screen for this app specifically.
        return android.content.Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Asks the user for VPN consent to enable the firewall. Returns the system
     * consent intent, or null when already consented.
     */
    fun firewallConsentIntent(context: Context): android.content.Intent? =
        VpnService.prepare(context)

    /**
     * True only on API 33+, where notifications need a runtime grant.
     */
    fun needsNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
