/*
 * Reads and writes the top-up alert options, the device's admin flag and its activation value in a
 * private SharedPreferences file. Each getter reads the file afresh and gives a default when a key
 * is missing. Each setter saves one key with apply(), which writes asynchronously.
 * AlertProfile.TOPUP routes its settings through here.
 */
package com.velvinor.hotspot.admin

import android.content.Context
import android.content.SharedPreferences

/** ضبط تنبيه طلبات الشحن، محفوظ محلياً على هذا الجهاز. */
object TopupAlertSettings {
    /**
     * AlertProfile opens this same file name, so its EVENTS keys sit beside these under an
     * "events_" prefix.
     */
    private const val PREFS = "velvinor_topup_alerts"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_SOUND = "sound"
    private const val KEY_VIBRATE = "vibrate"
    private const val KEY_REPEAT = "repeat"
    private const val KEY_IS_ADMIN = "is_admin"
    private const val KEY_SINCE = "since"

    /**
     * Stored values for the sound key. AlertSound treats alarm and any unrecognised value alike.
     */
    const val SOUND_ALARM = "alarm"
    const val SOUND_NORMAL = "normal"
    const val SOUND_CUSTOM = "custom"
    const val SOUND_SILENT = "silent"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, true)
    /**
     * Gives alarm when the key is unset. The elvis covers a stored null.
     */
    fun sound(context: Context): String =
        prefs(context).getString(KEY_SOUND, SOUND_ALARM) ?: SOUND_ALARM
    fun vibrate(context: Context): Boolean = prefs(context).getBoolean(KEY_VIBRATE, true)
    /** تكرار التنبيه حتى الإيقاف. */
    fun repeat(context: Context): Boolean = prefs(context).getBoolean(KEY_REPEAT, true)
    /** هل صلاحية المشرف نشطة على هذا الجهاز؟ */
    fun isAdmin(context: Context): Boolean = prefs(context).getBoolean(KEY_IS_ADMIN, false)
    /** تاريخ تفعيل المشرف. */
    fun since(context: Context): String? = prefs(context).getString(KEY_SINCE, null)

    fun setEnabled(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean(KEY_ENABLED, value).apply()
    fun setSound(context: Context, value: String) =
        prefs(context).edit().putString(KEY_SOUND, value).apply()
    fun setVibrate(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean(KEY_VIBRATE, value).apply()
    fun setRepeat(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean(KEY_REPEAT, value).apply()
    fun setAdmin(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean(KEY_IS_ADMIN, value).apply()
    fun setSince(context: Context, value: String?) =
        prefs(context).edit().putString(KEY_SINCE, value).apply()
}
