/*
 * Maps each alert kind to its saved sound settings. TOPUP passes enabled, sound, vibrate and
 * repeat to TopupAlertSettings. EVENTS keeps those four under an "events_" key prefix in the same
 * preferences file. Custom tone and volume go straight to that file for both kinds, using the
 * prefix, so TOPUP's keys there have no prefix. AlertSound reads these values each time an alert
 * plays.
 */
package com.velvinor.hotspot.admin

import android.content.Context
import android.content.SharedPreferences

/** خيارات صوت تنبيه واحد: الإعداد + مسار النغمة المخصصة + درجة الصوت. */
enum class AlertProfile(private val prefix: String, val title: String) {
    /**
     * The empty prefix gives plain keys such as "volume" and "custom_uri".
     */
    TOPUP("", "طلبات الشحن"),
    /**
     * Keys become e.g. "events_sound" and "events_volume", so they never collide with TOPUP's
     * keys.
     */
    EVENTS("events_", "طلبات الشبكات وأخطاء السيرفر"),
    ;

    /**
     * Same file name as TopupAlertSettings.PREFS, so both read and write one shared store.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("velvinor_topup_alerts", Context.MODE_PRIVATE)

    /**
     * TOPUP passes the call on so it gets TopupAlertSettings' defaults. On a fresh install TOPUP's
     * sound is "alarm" and repeat is true, while EVENTS gets "normal" and false.
     */
    fun enabled(context: Context): Boolean =
        if (this == TOPUP) TopupAlertSettings.enabled(context)
        else prefs(context).getBoolean("${prefix}enabled", true)

    fun sound(context: Context): String =
        if (this == TOPUP) TopupAlertSettings.sound(context)
        else prefs(context).getString("${prefix}sound", TopupAlertSettings.SOUND_NORMAL)
            ?: TopupAlertSettings.SOUND_NORMAL

    fun vibrate(context: Context): Boolean =
        if (this == TOPUP) TopupAlertSettings.vibrate(context)
        else prefs(context).getBoolean("${prefix}vibrate", true)

    fun repeat(context: Context): Boolean =
        if (this == TOPUP) TopupAlertSettings.repeat(context)
        else prefs(context).getBoolean("${prefix}repeat", false)

    fun customUri(context: Context): String? =
        prefs(context).getString("${prefix}custom_uri", null)

    fun customTitle(context: Context): String? =
        prefs(context).getString("${prefix}custom_title", null)

    /** النسبة المئوية 5..100 ضمن مستوى صوت المنبّه. */
    fun volume(context: Context): Int =
        prefs(context).getInt("${prefix}volume", 100)

    fun setEnabled(context: Context, value: Boolean) {
        if (this == TOPUP) TopupAlertSettings.setEnabled(context, value)
        else prefs(context).edit().putBoolean("${prefix}enabled", value).apply()
    }

    fun setSound(context: Context, value: String) {
        if (this == TOPUP) TopupAlertSettings.setSound(context, value)
        else prefs(context).edit().putString("${prefix}sound", value).apply()
    }

    fun setVibrate(context: Context, value: Boolean) {
        if (this == TOPUP) TopupAlertSettings.setVibrate(context, value)
        else prefs(context).edit().putBoolean("${prefix}vibrate", value).apply()
    }

    fun setRepeat(context: Context, value: Boolean) {
        if (this == TOPUP) TopupAlertSettings.setRepeat(context, value)
        else prefs(context).edit().putBoolean("${prefix}repeat", value).apply()
    }

    /**
     * A null uri or title removes that key, so customUri then returns null and AlertSound falls
     * back to the default alarm tone.
     */
    fun setCustom(context: Context, uri: String?, title: String?) {
        prefs(context).edit()
            .putString("${prefix}custom_uri", uri)
            .putString("${prefix}custom_title", title)
            .apply()
    }

    /**
     * Clamped only when saved, e.g. 0 becomes 5 and 150 becomes 100. volume() returns 100 when
     * nothing is stored.
     */
    fun setVolume(context: Context, value: Int) {
        prefs(context).edit().putInt("${prefix}volume", value.coerceIn(5, 100)).apply()
    }
}
