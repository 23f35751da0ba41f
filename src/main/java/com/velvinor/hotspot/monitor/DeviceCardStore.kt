/*
 * Persists per-device cards in one private SharedPreferences file, each stored as a pipe-joined
 * string under a key built from the trimmed username. Lookups by network name or id go through
 * all(), which first migrates legacy network-keyed records, then parses the cards and sorts them
 * newest first; lookup by username reads its key directly. Writers such as remember and
 * setThresholdsFor read the existing card and merge new values into it before write() replaces the
 * whole record. A separate boolean key per username records empty-password acceptance and is
 * removed together with the card.
 */
package com.velvinor.hotspot.monitor

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

/**
 * Locally saved Velvinor cards for devices, keyed by username. The card keeps
 * the device's own limits and alert preferences locally on this phone.
 */
object DeviceCardStore {
    /**
     * Defaults match DEFAULT_DATA_BYTES and DEFAULT_TIME_SECONDS: 200 × 1024 × 1024 = 209,715,200
     * bytes and 24 × 60 × 60 = 86,400 seconds.
     */
    data class DeviceCard(
        val username: String,
        val networkName: String,
        val linkedAtMillis: Long,
        val dataThresholdBytes: Long = 200L * 1024L * 1024L,
        val timeThresholdSeconds: Long = 24L * 60L * 60L,
        val thresholdsChosen: Boolean = false,
        val password: String? = null,
        val networkId: String? = null,
        val appAlerts: Boolean = true,
        val whatsappAlerts: Boolean = true,
    ) {
        /**
         * Built from the username as stored, untrimmed, whereas storage keys use the trimmed
         * username.
         */
        val id: String get() = idFor(username)
    }

    private const val PREFS = "velvinor_device_cards"
    /**
     * Starts with LEGACY_PREFIX, so migrate() must exclude it explicitly or current records would
     * be treated as legacy ones.
     */
    private const val CARD_PREFIX = "card:u:"
    // Legacy records were keyed by network name; migrate() rewrites them under CARD_PREFIX.
    private const val LEGACY_PREFIX = "card:"
    // Per-username flag recording that a blank password was accepted.
    private const val EMPTY_OK_PREFIX = "radius-empty-ok:"
    private const val DEFAULT_DATA_BYTES = 200L * 1024L * 1024L
    private const val DEFAULT_TIME_SECONDS = 24L * 60L * 60L

    fun idFor(username: String): String = "device:" + username

    fun all(context: Context): List<DeviceCard> {
        // Migrating first means forNetwork, byId, forget and the network-based setters also see
        // cards still under legacy keys.
        migrate(context)
        val list = ArrayList<DeviceCard>()
        for ((k, v) in prefs(context).all) {
            if (!k.startsWith(CARD_PREFIX)) continue
            // Non-string values, such as the empty-password flags, are skipped, and records
            // parse() rejects are dropped silently.
            val raw = v as? String ?: continue
            parse(raw)?.let { list.add(it) }
        }
        // Newest first, so firstOrNull lookups pick the most recently linked card when several
        // share a network name.
        list.sortByDescending { it.linkedAtMillis }
        return list
    }

    private fun migrate(context: Context) {
        val sp = prefs(context)
        val legacy = sp.all.filter { (k, v) ->
            k.startsWith(LEGACY_PREFIX) && !k.startsWith(CARD_PREFIX) && v is String
        }
        if (legacy.isEmpty()) return
        val edit = sp.edit()
        for ((k, v) in legacy) {
            val networkName = k.removePrefix(LEGACY_PREFIX)
            // The network name comes from the legacy key rather than the record; a card already
            // stored under that username is overwritten, and unparsable legacy records stay where
            // they are.
            val card = parse(v as String)?.copy(networkName = networkName) ?: continue
            edit.putString(keyFor(card.username), record(card))
            edit.remove(k)
        }
        // All moves commit in one edit, so each legacy key is removed together with the new key
        // being added.
        edit.apply()
    }

    fun remember(
        context: Context,
        username: String,
        networkName: String?,
        dataThresholdBytes: Long? = null,
        timeThresholdSeconds: Long? = null,
        password: String? = null,
    ) {
        // Blank usernames are ignored rather than stored under the bare prefix.
        if (username.isBlank()) return
        val network = networkName?.trim().orEmpty()
        val prior = forUsername(context, username)
        // Each threshold falls back to the argument, then the prior card, then the default; e.g. a
        // null data threshold with a prior of 500 MiB keeps 500 MiB, and thresholdsChosen stays
        // true once any call set it. linkedAtMillis is reset to now, and networkName is replaced
        // even when the new one is empty.
        write(
            context,
            DeviceCard(
                username = username,
                networkName = network,
                linkedAtMillis = System.currentTimeMillis(),
                dataThresholdBytes = dataThresholdBytes ?: prior?.dataThresholdBytes ?: DEFAULT_DATA_BYTES,
                timeThresholdSeconds = timeThresholdSeconds ?: prior?.timeThresholdSeconds ?: DEFAULT_TIME_SECONDS,
                thresholdsChosen = dataThresholdBytes != null || timeThresholdSeconds != null || prior?.thresholdsChosen == true,
                password = password?.takeIf { it.isNotBlank() } ?: prior?.password,
                networkId = prior?.networkId,
                appAlerts = prior?.appAlerts ?: true,
                whatsappAlerts = prior?.whatsappAlerts ?: true,
            ),
        )
    }

    fun setThresholds(context: Context, networkName: String?, dataThresholdBytes: Long, timeThresholdSeconds: Long): DeviceCard? {
        // Only the most recently linked card on that network is updated.
        val card = forNetwork(context, networkName) ?: return null
        return setThresholdsFor(context, card.username, dataThresholdBytes, timeThresholdSeconds)
    }

    fun setThresholdsFor(
        context: Context,
        username: String,
        dataThresholdBytes: Long,
        timeThresholdSeconds: Long,
        appAlerts: Boolean? = null,
        whatsappAlerts: Boolean? = null,
    ): DeviceCard? {
        val card = forUsername(context, username) ?: return null
        // Sets thresholdsChosen whatever the values; null alert flags keep the current settings,
        // and linkedAtMillis is left unchanged.
        val next = card.copy(
            dataThresholdBytes = dataThresholdBytes,
            timeThresholdSeconds = timeThresholdSeconds,
            thresholdsChosen = true,
            appAlerts = appAlerts ?: card.appAlerts,
            whatsappAlerts = whatsappAlerts ?: card.whatsappAlerts,
        )
        write(context, next)
        return next
    }

    fun forNetwork(context: Context, networkName: String?): DeviceCard? {
        val network = networkName?.trim().orEmpty()
        // Compares ignoring case after trimming; a null or blank name matches cards saved with no
        // network.
        return all(context).firstOrNull { it.networkName.equals(network, ignoreCase = true) }
    }

    fun forUsername(context: Context, username: String): DeviceCard? {
        // Reads the key directly, so it neither runs migration nor sees cards still under legacy
        // keys.
        val raw = prefs(context).getString(keyFor(username), null) ?: return null
        return parse(raw)
    }

    /**
     * Saves the network id for the card on [networkName], unless it is already stored.
     */
    fun rememberNetworkId(context: Context, networkName: String?, networkId: String) {
        val card = forNetwork(context, networkName) ?: return
        if (card.networkId == networkId) return
        write(context, card.copy(networkId = networkId))
    }

    /** Card whose stable id is [cardId]. */
    fun byId(context: Context, cardId: String): DeviceCard? =
        all(context).firstOrNull { it.id == cardId }

    /** Removes the saved local card for [username] only. */
    fun forgetUsername(context: Context, username: String) {
        // Also clears any empty-password acceptance for this username.
        prefs(context).edit().remove(keyFor(username)).remove(EMPTY_OK_PREFIX + username.trim()).apply()
    }

    /**
     * Records that [username]'s card accepted a blank password.
     */
    fun markEmptyPasswordOk(context: Context, username: String) {
        prefs(context).edit().putBoolean(EMPTY_OK_PREFIX + username.trim(), true).apply()
    }

    fun emptyPasswordOk(context: Context, username: String): Boolean =
        prefs(context).getBoolean(EMPTY_OK_PREFIX + username.trim(), false)

    fun forget(context: Context, networkName: String?) {
        // Removes only the first match, the most recently linked card on that network.
        val card = forNetwork(context, networkName) ?: return
        forgetUsername(context, card.username)
    }

    private fun write(context: Context, card: DeviceCard) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // an immediate read sees the change.
        prefs(context).edit().putString(keyFor(card.username), record(card)).apply()
    }

    /**
     * Field order must match the indexes parse() reads: 0 username, 1 link time, 2 data, 3 time, 4
     * chosen flag, 5 password, 6 network id, 7 network name, 8 and 9 the alert flags. The URL-safe
     * Base64 alphabet has no '|', so encoded fields cannot split the record.
     */
    private fun record(c: DeviceCard): String =
        listOf(
            c.username,
            c.linkedAtMillis.toString(),
            c.dataThresholdBytes.toString(),
            c.timeThresholdSeconds.toString(),
            if (c.thresholdsChosen) "1" else "0",
            encode(c.password),
            c.networkId.orEmpty(),
            encode(c.networkName),
            if (c.appAlerts) "1" else "0",
            if (c.whatsappAlerts) "1" else "0",
        ).joinToString("|")

    private fun parse(raw: String): DeviceCard? {
        val p = raw.split('|')
        // A blank first field rejects the record. Missing alert fields read as enabled, since only
        // an explicit "0" disables them, while a missing chosen flag reads as false.
        val username = p.getOrNull(0)?.takeIf { it.isNotBlank() } ?: return null
        // Field 7 holds the base64 network name; missing or unparsable fields fall back to defaults.
        return DeviceCard(
            username = username,
            networkName = p.getOrNull(7)?.let(::decode).orEmpty(),
            linkedAtMillis = p.getOrNull(1)?.toLongOrNull() ?: 0L,
            dataThresholdBytes = p.getOrNull(2)?.toLongOrNull() ?: DEFAULT_DATA_BYTES,
            timeThresholdSeconds = p.getOrNull(3)?.toLongOrNull() ?: DEFAULT_TIME_SECONDS,
            thresholdsChosen = p.getOrNull(4) == "1",
            password = p.getOrNull(5)?.let(::decode),
            networkId = p.getOrNull(6)?.takeIf { it.isNotBlank() },
            appAlerts = p.getOrNull(8) != "0",
            whatsappAlerts = p.getOrNull(9) != "0",
        )
    }

    // null round-trips through "" instead of leaving dangling separators in the record.
    private fun encode(value: String?): String =
        if (value.isNullOrEmpty()) "" else Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP or Base64.URL_SAFE)

    /**
     * Invalid Base64 yields null through runCatching instead of throwing, and a blank decoded
     * value is also treated as absent.
     */
    private fun decode(value: String): String? =
        if (value.isBlank()) null
        else runCatching { String(Base64.decode(value, Base64.NO_WRAP or Base64.URL_SAFE), Charsets.UTF_8) }.getOrNull()?.takeIf { it.isNotBlank() }

    /**
     * Trimming here makes " bob " and "bob" share one stored card.
     */
    private fun keyFor(username: String): String = CARD_PREFIX + username.trim()

    /**
     * Using applicationContext avoids holding on to an Activity; every call opens the same file by
     * name.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
