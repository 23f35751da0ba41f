package com.velvinor.hotspot.usage

import android.content.Context
import android.content.SharedPreferences

/**
 * Per–hotspot-card traffic accumulator.
 *
 * Each call to [sample] compares a traffic reading with the persisted previous one
 * and adds the per-uid delta to the active card's tallies: lifetime totals, totals
 * per calendar day (per app / uid, 31 days retained) and totals per clock-hour
 * (72 hours retained).
 *
 * Storage keys (SharedPreferences `velvinor_card_tally`):
 *  - `seen:<card>`      → `"<firstSeen>|<lastSeen>"` epoch millis.
 *  - `baseline`         → comma-joined `uid:down:up` — the last raw reading.
 *  - `baseline_day`     → start-of-day millis of the baseline.
 *  - `apps:<card>`      → comma-joined `uid:down:up` — lifetime totals.
 *  - `dayapps:<card>`   → `"<dayStartMillis>;uid:down:up,..."` blocks separated by `|`,
 *                         per calendar day, pruned to 31 days.
 *  - `hours:<card>`     → `"<hourStartMillis>:down:up|..."` pipe-joined, kept for the
 *                         most recent 72 hours.
 */
object CardUsageTally {

    private const val PREFS = "velvinor_card_tally"
    private const val PREFIX_SEEN = "seen:"
    private const val PREFIX_LIFE = "apps:"
    private const val PREFIX_DAY_APPS = "dayapps:"
    private const val PREFIX_HOURS = "hours:"
    private const val KEY_BASELINE = "baseline"
    private const val KEY_BASELINE_DAY = "baseline_day"
    private const val KEEP_DAYS = 31
    private const val KEEP_HOURS = 72

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Folds one stats reading into the tallies, attributing the traffic since the
     * previous reading to [card]. The first reading of a day only becomes the new
     * baseline.
     */
    fun sample(context: Context, card: String, reading: Map<Int, AppUsage>, nowMillis: Long = System.currentTimeMillis()) {
        if (card.isBlank()) return
        val p = prefs(context)
        val today = UsageWindow.startOfDay(nowMillis)
        // Hours are counted in whole hours from the local day start, matching the bucket
        // starts that hourly() looks up.
        val thisHour = today + (nowMillis - today) / 3_600_000L * 3_600_000L
        val baselineDay = p.getLong(KEY_BASELINE_DAY, 0L)
        // Baseline is the previous reading, persisted per uid.
        val previous = parseApps(p.getString(KEY_BASELINE, null))
        // The baseline is replaced with this reading on every path past the blank-card check, so
        // the next call always measures from here, even when nothing is attributed now.
        val edit = p.edit().putLong(KEY_BASELINE_DAY, today).putString(KEY_BASELINE, formatApps(reading))
        // Traffic between the last reading of one day and the first of the next is never
        // attributed to any card. A missing or empty baseline likewise only primes the next call.
        if (baselineDay != today || previous.isEmpty()) { // no baseline for today yet
            edit.apply()
            return
        }
        val deltas = HashMap<Int, AppUsage>()
        var hourDown = 0L
        var hourUp = 0L
        for ((uid, now) in reading) {
            val old = previous[uid]
            // A counter lower than its baseline gives zero, not a negative delta. A uid absent
            // from the baseline counts its whole reading. Uids only in the baseline contribute
            // nothing.
            val dDown = (now.downloadBytes - (old?.downloadBytes ?: 0L)).coerceAtLeast(0L)
            val dUp = (now.uploadBytes - (old?.uploadBytes ?: 0L)).coerceAtLeast(0L)
            if (dDown != 0L || dUp != 0L) {
                deltas[uid] = AppUsage(uid, dDown, dUp)
                hourDown += dDown
                hourUp += dUp
            }
        }
        // First/last seen times for this card.
        val seen = parseSeen(p.getString(PREFIX_SEEN + card, null))
        // A first-seen value of zero or less means none is stored. Otherwise the earliest value is
        // kept, so a clock that moved backwards cannot push it later.
        val gapStart = if (seen.first <= 0) nowMillis else minOf(seen.first, nowMillis)
        edit.putString(PREFIX_SEEN + card, "$gapStart|$nowMillis")
        // Last-seen advances even when no traffic changed, so idle cards still move up in cards().
        if (deltas.isEmpty()) {
            edit.apply()
            return
        }
        // Lifetime totals.
        val prevLife = parseApps(p.getString(PREFIX_LIFE + card, null))
        edit.putString(PREFIX_LIFE + card, formatApps(add(prevLife, deltas)))
        // Per-day totals for the last KEEP_DAYS days.
        val days = parseDayApps(p.getString(PREFIX_DAY_APPS + card, null)).toMutableMap()
        days[today] = add(days[today] ?: emptyMap(), deltas)
        edit.putString(PREFIX_DAY_APPS + card, formatDayApps(days, nowMillis))
        // Per-hour totals for the last KEEP_HOURS hours.
        val hours = parseHours(p.getString(PREFIX_HOURS + card, null)).toMutableMap()
        val prevHour = hours[thisHour]
        // Hour buckets are card-wide, not per app, so -1 stands in the uid field.
        hours[thisHour] = AppUsage(-1, (prevHour?.downloadBytes ?: 0L) + hourDown, (prevHour?.uploadBytes ?: 0L) + hourUp)
        edit.putString(PREFIX_HOURS + card, formatHours(hours, nowMillis))
        edit.apply()
    }

    /** Every card key that has a tally, most recently seen first. */
    fun cards(context: Context): List<String> {
        val p = prefs(context)
        return p.all.keys.filter { it.startsWith(PREFIX_SEEN) }
            .map { it.removePrefix(PREFIX_SEEN) }
            .sortedByDescending { parseSeen(p.getString(PREFIX_SEEN + it, null)).second }
    }

    /**
     * Accumulated per-app split for [card] within an optional window — lifetime
     * when [fromMillis] is null, otherwise the sum of retained per-day totals from
     * the day containing [fromMillis] through the day containing [toMillis] (today
     * when null). Also reports the tally's first/last observation times.
     */
    fun totals(context: Context, card: String, fromMillis: Long? = null, toMillis: Long? = null): CardTotals? {
        val p = prefs(context)
        val seen = parseSeen(p.getString(PREFIX_SEEN + card, null))
        // Null means the card has never passed the baseline check, or its seen entry is
        // unreadable.
        if (seen.second <= 0) return null
        val byUid = if (fromMillis == null) {
            parseApps(p.getString(PREFIX_LIFE + card, null))
        } else {
            val from = UsageWindow.startOfDay(fromMillis)
            val to = UsageWindow.startOfDay(toMillis ?: System.currentTimeMillis())
            val days = parseDayApps(p.getString(PREFIX_DAY_APPS + card, null))
            var summed: Map<Int, AppUsage> = emptyMap()
            for ((day, dayMap) in days) {
                // The range is inclusive at both ends. Days already pruned add nothing, so old
                // windows read short or empty.
                if (day in from..to) summed = add(summed, dayMap)
            }
            summed
        }
        return CardTotals(card, byUid, seen.first, seen.second)
    }

    /** The retained hourly buckets for [dayStartMillis], always exactly 24 entries. */
    fun hourly(context: Context, card: String, dayStartMillis: Long): List<UsageBucket> {
        val hours = parseHours(prefs(context).getString(PREFIX_HOURS + card, null))
        return (0 until 24).map { h ->
            val start = dayStartMillis + h * 3_600_000L
            val usage = hours[start]
            UsageBucket(start, start + 3_600_000L, usage?.downloadBytes ?: 0L, usage?.uploadBytes ?: 0L)
        }
    }

    /**
     * Traffic totals per calendar day for [card], one bucket per day from the day
     * containing [fromMillis] through the day containing [toMillis] inclusive; days
     * with nothing stored read as zeros.
     */
    fun daily(context: Context, card: String, fromMillis: Long, toMillis: Long): List<UsageBucket> {
        val days = parseDayApps(prefs(context).getString(PREFIX_DAY_APPS + card, null))
        var day = UsageWindow.startOfDay(fromMillis)
        val last = UsageWindow.startOfDay(toMillis)
        val buckets = ArrayList<UsageBucket>()
        while (day <= last) {
            val apps = days[day] ?: emptyMap()
            val next = UsageWindow.startOfDay(day + 36 * 3_600_000L)
            buckets.add(UsageBucket(day, next, apps.values.sumOf { it.downloadBytes }, apps.values.sumOf { it.uploadBytes }))
            day = next
        }
        return buckets
    }

    /**
     * This also removes the baseline, so the next sample only primes it again.
     */
    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /** Adds [more] into a copy of [into] with uid-wise summation. */
    private fun add(into: Map<Int, AppUsage>, more: Map<Int, AppUsage>): Map<Int, AppUsage> {
        // The result is always a new map, so stored and caller maps are left untouched.
        val out = HashMap(into)
        for ((uid, usage) in more) {
            val cur = out[uid]
            out[uid] = AppUsage(uid, (cur?.downloadBytes ?: 0L) + usage.downloadBytes, (cur?.uploadBytes ?: 0L) + usage.uploadBytes)
        }
        return out
    }

    private fun formatApps(map: Map<Int, AppUsage>): String =
        map.entries.joinToString(",") { (uid, u) -> "$uid:${u.downloadBytes}:${u.uploadBytes}" }

    private fun parseApps(raw: String?): Map<Int, AppUsage> {
        if (raw.isNullOrBlank()) return emptyMap()
        val out = HashMap<Int, AppUsage>()
        for (part in raw.split(",")) {
            val f = part.split(":")
            // Malformed entries are skipped silently rather than failing the whole map.
            if (f.size != 3) continue
            val uid = f[0].toIntOrNull() ?: continue
            val down = f[1].toLongOrNull() ?: continue
            val up = f[2].toLongOrNull() ?: continue
            out[uid] = AppUsage(uid, down, up)
        }
        return out
    }

    private fun formatDayApps(map: Map<Long, Map<Int, AppUsage>>, nowMillis: Long): String {
        // Keep non-empty days from the last KEEP_DAYS days, oldest first.
        val cutoff = UsageWindow.startOfDay(nowMillis) - KEEP_DAYS * 86_400_000L
        return map.entries.filter { it.key >= cutoff && it.value.isNotEmpty() }
            .sortedBy { it.key }
            .joinToString("|") { (day, apps) -> "$day;${formatApps(apps)}" }
    }

    private fun parseDayApps(raw: String?): Map<Long, Map<Int, AppUsage>> {
        if (raw.isNullOrBlank()) return emptyMap()
        val out = LinkedHashMap<Long, Map<Int, AppUsage>>()
        for (block in raw.split("|")) {
            val sep = block.indexOf(';')
            // A block that starts with ';' or has no ';' has no day key and is dropped.
            if (sep <= 0) continue
            val day = block.substring(0, sep).toLongOrNull() ?: continue
            out[day] = parseApps(block.substring(sep + 1))
        }
        return out
    }

    private fun formatHours(map: Map<Long, AppUsage>, nowMillis: Long): String {
        // Keep the last KEEP_HOURS hours, oldest first.
        val cutoff = nowMillis - KEEP_HOURS * 3_600_000L
        return map.entries.filter { it.key >= cutoff }.sortedBy { it.key }
            .joinToString("|") { (hour, u) -> "$hour:${u.downloadBytes}:${u.uploadBytes}" }
    }

    private fun parseHours(raw: String?): Map<Long, AppUsage> {
        if (raw.isNullOrBlank()) return emptyMap()
        val out = LinkedHashMap<Long, AppUsage>()
        for (part in raw.split("|")) {
            val f = part.split(":")
            if (f.size != 3) continue
            val hour = f[0].toLongOrNull() ?: continue
            val down = f[1].toLongOrNull() ?: continue
            val up = f[2].toLongOrNull() ?: continue
            out[hour] = AppUsage(-1, down, up)
        }
        return out
    }

    private fun parseSeen(raw: String?): kotlin.Pair<Long, Long> {
        val f = (raw ?: "").split("|")
        // Any malformed value reads as 0 to 0, which totals() treats as an unknown card.
        if (f.size != 2) return 0L to 0L
        return (f[0].toLongOrNull() ?: 0L) to (f[1].toLongOrNull() ?: 0L)
    }

    data class CardTotals(
        val card: String,
        val byUid: Map<Int, AppUsage>,
        val firstSeenMillis: Long,
        val lastSeenMillis: Long,
    ) {
        val downloadBytes: Long get() = byUid.values.sumOf { it.downloadBytes }
        val uploadBytes: Long get() = byUid.values.sumOf { it.uploadBytes }
        val totalBytes: Long get() = downloadBytes + uploadBytes
    }
}
