/*
 * Keeps the usage monitor's settings in one private SharedPreferences file, opened fresh on every
 * call. The on/off flags and the alert threshold are plain getter/setter pairs that fall back to
 * defaults when nothing is saved. Blocked packages are a string set that is read, changed and
 * written back whole on each update. Notified UIDs are saved beside a day marker, and reads ignore
 * that set once the marker is not today, so markNotified starts each new day's set.
 */
package com.velvinor.hotspot.usage

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistent UI + configuration state for the usage monitor.
 */
object UsageStore {
    private const val PREFS = "velvinor_usage"
    private const val KEY_SETUP_DONE = "setup_done"
    private const val KEY_MONITORING = "monitoring_enabled"
    private const val KEY_FIREWALL = "firewall_enabled"
    private const val KEY_ALERTS = "alerts_enabled"
    private const val KEY_SHOW_SYSTEM = "show_system"
    private const val KEY_THRESHOLD = "alert_threshold_bytes"
    private const val KEY_BLOCKED = "blocked_packages"
    private const val KEY_NOTIFIED_UIDS = "notified_uids"
    private const val KEY_NOTIFIED_DAY = "notified_day"

    /** Default alert threshold: 500 MB. */
    const val DEFAULT_THRESHOLD_BYTES = 500L * 1024L * 1024L

    /**
     * Going through applicationContext means every caller reaches the same file, whichever Context
     * it passes.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun setupDone(context: Context): Boolean = prefs(context).getBoolean(KEY_SETUP_DONE, false)
    fun markSetupDone(context: Context) = prefs(context).edit().putBoolean(KEY_SETUP_DONE, true).apply()

    /**
     * When no value is saved, monitoring and alerts default to on, and the firewall and system-app
     * display default to off.
     */
    fun monitoringEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_MONITORING, true)
    fun setMonitoringEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_MONITORING, enabled).apply()

    fun firewallEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_FIREWALL, false)
    fun setFirewallEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_FIREWALL, enabled).apply()

    fun alertsEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ALERTS, true)
    fun setAlertsEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_ALERTS, enabled).apply()

    fun showSystemApps(context: Context): Boolean = prefs(context).getBoolean(KEY_SHOW_SYSTEM, false)
    fun setShowSystemApps(context: Context, show: Boolean) =
        prefs(context).edit().putBoolean(KEY_SHOW_SYSTEM, show).apply()

    fun alertThresholdBytes(context: Context): Long =
        prefs(context).getLong(KEY_THRESHOLD, DEFAULT_THRESHOLD_BYTES)
    fun setAlertThresholdBytes(context: Context, bytes: Long) =
        prefs(context).edit().putLong(KEY_THRESHOLD, bytes).apply()

    /**
     * The result is a copy of the stored set, so callers never change the instance
     * SharedPreferences returned; a missing key gives an empty set.
     */
    fun blockedPackages(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_BLOCKED, emptySet())?.toSet() ?: emptySet()

    fun setBlocked(context: Context, packageName: String, blocked: Boolean) {
        val set = blockedPackages(context).toMutableSet()
        // Adding a package that is already present, or removing one that is absent, leaves the set
        // unchanged, but it is still written back.
        if (blocked) set.add(packageName) else set.remove(packageName)
        // The value is a new HashSet, not the set that was read.
        prefs(context).edit().putStringSet(KEY_BLOCKED, HashSet(set)).apply()
    }

    fun isBlocked(context: Context, packageName: String): Boolean =
        blockedPackages(context).contains(packageName)

    /** Whether [uid] was already notified during the current day. */
    fun alreadyNotified(context: Context, uid: Int): Boolean {
        val today = UsageWindow.startOfToday()
        val p = prefs(context)
        // A saved day marker that is not today's start means the stored UIDs belong to an earlier
        // day, so no UID counts as notified yet.
        if (p.getLong(KEY_NOTIFIED_DAY, 0L) != today) return false
        // UIDs are kept as decimal strings, so uid 10123 is looked up as "10123".
        return p.getStringSet(KEY_NOTIFIED_UIDS, emptySet())?.contains(uid.toString()) == true
    }

    fun markNotified(context: Context, uid: Int) {
        val today = UsageWindow.startOfToday()
        val p = prefs(context)
        // If the saved day is today, the existing set is extended; otherwise it starts empty,
        // dropping the UIDs from earlier days.
        val existing = if (p.getLong(KEY_NOTIFIED_DAY, 0L) == today) {
            p.getStringSet(KEY_NOTIFIED_UIDS, emptySet())?.toMutableSet() ?: mutableSetOf()
        } else {
            mutableSetOf()
        }
        existing.add(uid.toString())
        // The day marker and the UID set are written in one edit, so they are applied together.
        p.edit()
            .putLong(KEY_NOTIFIED_DAY, today)
            .putStringSet(KEY_NOTIFIED_UIDS, HashSet(existing))
            .apply()
    }
}
