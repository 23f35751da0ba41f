package com.velvinor.hotspot.system

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Background-open eligibility and the two settings pages that grant it:
 *   • the "draw over other apps" (SYSTEM_ALERT_WINDOW) grant, and
 *   • on MIUI/HyperOS, the per-app background pop-up AppOp (op 10021), which lives in the
 *     security-center permission editor.
 * Both are checked; off MIUI only the overlay grant matters.
 */
object BackgroundOpen {

    /**
     * Substring match on the lowercased manufacturer, so Xiaomi, Redmi and POCO builds all count.
     */
    val isXiaomi: Boolean
        get() = Build.MANUFACTURER.lowercase().let { "xiaomi" in it || "redmi" in it || "poco" in it }

    /** Draw over other apps granted to this package. */
    fun overlayAllowed(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** MIUI/HyperOS "show while running in background". Always true off-MIUI (no such op → nothing to gate). */
    fun miuiBackgroundAllowed(context: Context): Boolean {
        if (!isXiaomi) return true
        return try {
            val op = 10021
            // The int-op overload is reached by reflection, since the public checkOpNoThrow takes
            // a string op name.
            val mode = AppOpsManager::class.java.getMethod(
                "checkOpNoThrow", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                String::class.java,
            ).invoke(
                context.getSystemService(AppOpsManager::class.java),
                op, android.os.Process.myUid(), context.packageName,
            ) as Int
            // Only MODE_ALLOWED passes; ignored, errored or default modes all read as not allowed.
            mode == AppOpsManager.MODE_ALLOWED
        } catch (_: Throwable) {
            true // can't read → assume allowed
        }
    }

    /** Both the overlay and (on MIUI) the background op are in place. */
    fun allowed(context: Context): Boolean = overlayAllowed(context) && miuiBackgroundAllowed(context)

    /**
     * The package URI opens this app's own toggle. NEW_TASK lets a non-Activity context launch it.
     */
    fun overlaySettings(context: Context): Intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** The MIUI permission editor for this package — deep-link, fall back to the app's detail page. */
    fun openMiuiPermissions(context: Context) {
        // If this hard-coded component is absent or not exported, startActivity throws and the app
        // details page is used instead.
        val miui = Intent("miui.intent.action.APP_PERM_EDITOR")
            .setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
            .putExtra("extra_pkgname", context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try { context.startActivity(miui) } catch (_: Throwable) {
            // If the details page also fails, nothing opens and the caller is not told.
            try {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (_: Throwable) {}
        }
    }
}
