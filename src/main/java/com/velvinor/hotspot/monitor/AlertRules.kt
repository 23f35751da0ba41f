package com.velvinor.hotspot.monitor

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velvinor.hotspot.data.HotspotRepository
import com.velvinor.hotspot.data.model.CardAlertRule
import com.velvinor.hotspot.data.model.NetworkAlertRule

/**
 * Per-device alert rules and the record of what has already been raised.
 *
 * The most recent successful fetch is cached in preferences and used for
 * every lookup.
 */
internal object AlertRules {

    private const val PREFS = "velvinor_alert_rules"
    // Cached copies of the last fetched per-card and per-network rules.
    private const val KEY_RULES = "rules"
    private const val KEY_NETWORKS = "networks"
    private const val KEY_FETCHED_AT = "fetched_at"
    private const val KEY_RAISED_PREFIX = "raised2:"

    private const val REFRESH_INTERVAL_MS = 10 * 60 * 1000L

    private val gson = Gson()

    /**
     * Download the current rules unless a recent fetch is cached. Failures are
     * swallowed: the previous cache remains usable.
     */
    suspend fun refreshIfDue(
        context: Context,
        repository: HotspotRepository,
        force: Boolean = false,
    ) {
        val prefs = prefs(context)
        val now = System.currentTimeMillis()
        // A missing fetch time reads as 0, so the first call always fetches. After that, calls
        // within 10 minutes (600,000 ms) of the last fetch return early unless forced.
        if (!force && now - prefs.getLong(KEY_FETCHED_AT, 0L) < REFRESH_INTERVAL_MS) {
            return
        }
        // A thrown error or a null result leaves the cache and fetch time untouched, so the next
        // call tries again.
        val settings = runCatching { repository.alertSettings() }.getOrNull() ?: return
        prefs.edit()
            .putString(KEY_RULES, gson.toJson(settings.cards))
            .putString(KEY_NETWORKS, gson.toJson(settings.networks))
            .putLong(KEY_FETCHED_AT, now)
            .apply()
    }

    /**
     * Alert rules for one saved account (card).
     *
     * An account stored on this device combines its own switches with its
     * network's rule; its thresholds are used when it chose them itself or its
     * network has no rule, otherwise the network's thresholds apply.
     *
     * Any other account is looked up in the cached `cards` list, by its card id
     * or, for a device id (`device:<username>`), by its username; null when it
     * is not there.
     */
    fun ruleFor(context: Context, cardId: String): CardAlertRule? {
        val card = DeviceCardStore.byId(context, cardId)
        if (card != null) {
            val network = networkRuleFor(context, card.networkName)
            // The else branches below run only when this is false, which requires a non-null
            // network rule.
            val ownThresholds = card.thresholdsChosen || network == null
            return CardAlertRule(
                cardId = cardId,
                username = card.username,
                networkName = card.networkName,
                source = if (card.thresholdsChosen) "card" else "network",
                appAlertEnabled = card.appAlerts && (network?.appAlertEnabled ?: true),
                whatsappAlertEnabled = card.whatsappAlerts &&
                    (network?.whatsappAlertEnabled ?: true),
                dataAlertEnabled = network?.dataAlertEnabled ?: true,
                timeAlertEnabled = network?.timeAlertEnabled ?: true,
                dataThresholdBytes =
                    if (ownThresholds) card.dataThresholdBytes.toString()
                    else network!!.dataThresholdBytes,
                timeThresholdSeconds =
                    if (ownThresholds) card.timeThresholdSeconds
                    else network!!.timeThresholdSeconds,
            )
        }

        // Fall back to the cached per-card rules from the last fetch.
        val prefs = prefs(context)
        // A missing or unparsable cache yields null rather than an error.
        val json = prefs.getString(KEY_RULES, null) ?: return null
        val cached = runCatching {
            val type = object : TypeToken<List<CardAlertRule>>() {}.type
            gson.fromJson<List<CardAlertRule>>(json, type)
        }.getOrNull() ?: return null
        // If the cache holds duplicate card ids, the first one wins.
        return cached.firstOrNull { it.cardId == cardId || it.username?.let(DeviceCardStore::idFor) == cardId }
    }

    /**
     * Cached network-level rule for [networkName], matched ignoring case and
     * surrounding whitespace.
     */
    private fun networkRuleFor(context: Context, networkName: String): NetworkAlertRule? {
        // A blank name never matches any network rule.
        if (networkName.isBlank()) return null
        val json = prefs(context).getString(KEY_NETWORKS, null) ?: return null
        val cached = runCatching {
            val type = object : TypeToken<List<NetworkAlertRule>>() {}.type
            gson.fromJson<List<NetworkAlertRule>>(json, type)
        }.getOrNull() ?: return null
        // For example, " Home " matches a rule named "home".
        return cached.firstOrNull { it.networkName.trim().equals(networkName.trim(), ignoreCase = true) }
    }

    /**
     * Whether an alert of [kind] has already been raised for [cardId] under
     * the same [threshold].
     *
     * Stored as `epochMillis|threshold`; a different threshold or an
     * unreadable entry counts as not raised.
     */
    fun alreadyRaised(context: Context, cardId: String, kind: String, threshold: String): Boolean =
        runCatching {
            // The key is "raised2:<kind>:<cardId>". The two-argument clearRaised only removes the
            // kinds "data" and "time".
            val stored = prefs(context).getString(KEY_RAISED_PREFIX + kind + ":" + cardId, null)
                ?: return@runCatching false
            val raisedAt = stored.substringBefore('|').toLongOrNull()
                ?: return@runCatching false
            // An entry without '|' compares an empty threshold. An entry raised under threshold
            // "500" is not raised for "600".
            if (stored.substringAfter('|', missingDelimiterValue = "") != threshold) {
                return@runCatching false
            }
            // A zero or negative timestamp counts as not raised.
            raisedAt > 0
        }.getOrElse { false }

    fun markRaised(context: Context, cardId: String, kind: String, threshold: String) {
        prefs(context).edit()
            .putString(
                KEY_RAISED_PREFIX + kind + ":" + cardId,
                System.currentTimeMillis().toString() + "|" + threshold,
            )
            .apply()
    }

    /** Forget that a warning of [kind] was raised for [cardId]. */
    fun clearRaised(context: Context, cardId: String, kind: String) {
        prefs(context).edit().remove(KEY_RAISED_PREFIX + kind + ":" + cardId).apply()
    }

    /** Forget both the data and the time warning for [cardId] at once. */
    fun clearRaised(context: Context, cardId: String) {
        prefs(context).edit()
            .remove(KEY_RAISED_PREFIX + "data:" + cardId)
            .remove(KEY_RAISED_PREFIX + "time:" + cardId)
            .apply()
    }

    private const val QUIET_HOURS_MS = 6 * 60 * 60 * 1000L

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
