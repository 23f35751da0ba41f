/*
 * Holds the app's appearance and security preferences as Compose state backed by one private
 * SharedPreferences file, and adds a Context helper that finds the hosting FragmentActivity. init
 * must run before anything else: until then prefs is null, so every updater changes only the
 * in-memory value, saveCardGenDefaults writes nothing and cardGenDefaults returns plain defaults.
 * After init, each updater sets the state first and then queues the write with apply(), so the UI
 * sees the change before it reaches disk.
 */
package com.velvinor.hotspot.security

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity

// Central appearance/security settings, persisted in SharedPreferences and exposed as
// Compose state. App lock and payment confirmation start OFF; resetSecurity() returns
// these two to Off.
object AppSettings {

    private const val FILE = "velvinor_app_settings"
    /**
     * Stays null until init runs, and also serves as init's run-once guard.
     */
    private var prefs: SharedPreferences? = null

    // ---- Appearance ----
    var themeMode by mutableStateOf(ThemeMode.System)
        private set
    var textScale by mutableStateOf(1.0f)
        private set

    // ---- Security ----
    var appLock by mutableStateOf(false)
        private set
    /** Seconds before the app locks again. */
    var lockAfterSeconds by mutableStateOf(60)
        private set
    var paymentAuth by mutableStateOf(PaymentAuth.None)
        private set
    /** Whether balance amounts are hidden. Default off. */
    var hideBalance by mutableStateOf(false)
        private set
    /** Whether secure-screen mode is enabled. Default off. */
    var secureScreen by mutableStateOf(false)
        private set

    fun init(context: Context) {
        // Later calls return here, even with a different Context, so values are loaded from disk
        // only once per process.
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        prefs = p
        val legacy = context.applicationContext.getSharedPreferences("velvinor_appearance", Context.MODE_PRIVATE)

        // ---- Theme (falls back to the legacy boolean dark_mode when no theme is stored) ----
        val stored = p.getString("theme", null)
        // The new "theme" key wins whenever it exists; the legacy file is consulted only if it is
        // absent.
        val resolved = if (stored != null) {
            stored
        } else {
            when {
                // Example: no "theme" key and legacy dark_mode=false gives ThemeMode.Light's key;
                // no dark_mode entry at all gives System.
                legacy.contains("dark_mode") ->
                    if (legacy.getBoolean("dark_mode", false)) ThemeMode.Dark.key else ThemeMode.Light.key
                else -> ThemeMode.System.key
            }
        }
        // A stored key that matches no ThemeMode entry falls back to System rather than failing.
        themeMode = ThemeMode.entries.find { it.key == resolved } ?: ThemeMode.System

        textScale = p.getFloat("text_scale", 1.0f)
        appLock = p.getBoolean("app_lock", false)
        lockAfterSeconds = p.getInt("lock_after", 60)

        // Payment auth: new key first; otherwise fall back to the legacy "confirm_payments" boolean.
        val authKey = p.getString("payment_auth", null)
            ?: (if (p.getBoolean("confirm_payments", false)) PaymentAuth.Biometric else PaymentAuth.None).key
        // Example: no "payment_auth" key and confirm_payments=true resolves to Biometric; an
        // unrecognised stored string resolves to None.
        paymentAuth = PaymentAuth.entries.find { it.key == authKey } ?: PaymentAuth.None

        hideBalance = p.getBoolean("hide_balance", false)
        secureScreen = p.getBoolean("secure_screen", false)
    }

    // ---- Per-network card-generation defaults ----
    // Persisted per network; keys are prefixed with the network id.
    data class CardGenDefaults(
        val credentialType: String = "username_only",
        val prefix: String = "",
        val usernameDigits: String = "",
        val passwordDigits: String = "4",
    )

    fun cardGenDefaults(networkId: String): CardGenDefaults {
        /**
         * Before init this returns the constructor defaults instead of reading storage.
         */
        val p = prefs ?: return CardGenDefaults()
        /**
         * Example: networkId "n1" yields keys such as "cardgen_n1_type" and "cardgen_n1_pdigits".
         */
        val k = "cardgen_$networkId"
        return CardGenDefaults(
            credentialType = p.getString("${k}_type", null) ?: "username_only",
            prefix = p.getString("${k}_prefix", null) ?: "",
            usernameDigits = p.getString("${k}_udigits", null) ?: "",
            passwordDigits = p.getString("${k}_pdigits", null) ?: "4",
        )
    }

    fun saveCardGenDefaults(networkId: String, d: CardGenDefaults) {
        val k = "cardgen_$networkId"
        prefs?.edit()
            ?.putString("${k}_type", d.credentialType)
            ?.putString("${k}_prefix", d.prefix)
            ?.putString("${k}_udigits", d.usernameDigits)
            ?.putString("${k}_pdigits", d.passwordDigits)
            ?.apply()
    }

    // ---- Updaters ----
    fun updateTheme(mode: ThemeMode) { themeMode = mode; prefs?.edit()?.putString("theme", mode.key)?.apply() }
    fun updateTextScale(scale: Float) { textScale = scale; prefs?.edit()?.putFloat("text_scale", scale)?.apply() }
    fun updateAppLock(on: Boolean) { appLock = on; prefs?.edit()?.putBoolean("app_lock", on)?.apply() }
    fun updateLockAfter(seconds: Int) { lockAfterSeconds = seconds; prefs?.edit()?.putInt("lock_after", seconds)?.apply() }
    fun updatePaymentAuth(mode: PaymentAuth) {
        paymentAuth = mode
        // The legacy flag is removed in the same edit; init would ignore it anyway once
        // "payment_auth" is present.
        prefs?.edit()?.putString("payment_auth", mode.key)?.remove("confirm_payments")?.apply()
    }
    fun updateHideBalance(on: Boolean) { hideBalance = on; prefs?.edit()?.putBoolean("hide_balance", on)?.apply() }
    fun updateSecureScreen(on: Boolean) { secureScreen = on; prefs?.edit()?.putBoolean("secure_screen", on)?.apply() }

    /** Returns the two security features to their Off defaults. */
    fun resetSecurity() {
        // Each updater commits its own edit, so this produces two separate apply() writes rather
        // than one.
        updateAppLock(false)
        updatePaymentAuth(PaymentAuth.None)
    }
}

/**
 * Returns the first FragmentActivity found by unwrapping baseContext layers, or null if none is
 * found.
 */
fun Context.findFragmentActivity(): FragmentActivity? {
    var c = this
    // The loop stops at the first context that is not a ContextWrapper, which ends the search with
    // null.
    while (c is ContextWrapper) {
        if (c is FragmentActivity) return c
        c = c.baseContext
    }
    return null
}
