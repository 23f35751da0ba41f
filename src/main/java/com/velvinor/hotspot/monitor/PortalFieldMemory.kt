/*
 * Keeps, per host, a JSON map from field key to Trace in a PortalMemoryStore, counting how often
 * each field's amount fell or rose between polls. observe updates and saves these traces. resolve
 * reads them back and picks fields from the current reply: the byte field falling most often
 * becomes remaining data, the byte field rising most often becomes used data, and the falling
 * duration becomes time left. All three are returned at MEDIUM confidence.
 */
package com.velvinor.hotspot.monitor

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Locale

/**
 * Remembers, per router host, how each reply field's amount moved across polls, so a
 * later poll can resolve quota fields from the direction in which they keep changing.
 */
class PortalFieldMemory(private val store: PortalMemoryStore) {

    constructor(context: Context) : this(SharedPreferencesMemoryStore(context))

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    /**
     * kind holds the PortalValueKind name, down and up count the polls where the amount fell or
     * rose against last, and samples counts every poll.
     */
    data class Trace(
        val kind: String,
        val last: Long,
        val down: Int = 0,
        val up: Int = 0,
        val samples: Int = 0,
        val updatedAt: Long = 0,
    )

    /** Update per-field traces from one reply's fields. Fields missing this poll are untouched. */
    fun observe(host: String, fields: List<PortalRawField>) {
        // An empty reply returns before anything is saved, so no host is evicted.
        if (fields.isEmpty()) return
        val traces = load(host).toMutableMap()
        val now = System.currentTimeMillis()
        // Only the first MAX_FIELDS_PER_HOST fields count, and a repeated key is compared against
        // the trace its earlier copy just wrote.
        fields.take(MAX_FIELDS_PER_HOST).forEach { field ->
            val prev = traces[field.key]
            // A new key or a changed kind restarts at one sample, so byte and duration moves never
            // mix.
            traces[field.key] = if (prev == null || prev.kind != field.kind.name) {
                Trace(kind = field.kind.name, last = field.amount, samples = 1, updatedAt = now)
            } else when {
                // For example, with last 500 and amount 450, down goes from 1 to 2 and reaches
                // MIN_OBSERVATIONS.
                field.amount < prev.last -> prev.copy(last = field.amount, down = prev.down + 1, samples = prev.samples + 1, updatedAt = now)
                field.amount > prev.last -> prev.copy(last = field.amount, up = prev.up + 1, samples = prev.samples + 1, updatedAt = now)
                else -> prev.copy(samples = prev.samples + 1, updatedAt = now)
            }
        }
        save(host, prune(traces))
    }

    /**
     * Match withheld snapshot axes to the field that has moved that way among the
     * remembered traces. Correlation only — returns nothing without enough motion.
     */
    fun resolve(host: String, fields: List<PortalRawField>): PortalStatusSnapshot {
        val traces = load(host)
        if (traces.isEmpty()) return PortalStatusSnapshot()

        var remaining: Pair<PortalRawField, Trace>? = null
        var used: Pair<PortalRawField, Trace>? = null
        var timeLeft: Pair<PortalRawField, Trace>? = null

        fields.forEach { field ->
            val trace = traces[field.key] ?: return@forEach
            if (trace.kind != field.kind.name) return@forEach
            // A trend needs at least two moves one way and strictly more moves that way than the
            // other, so down 2 with up 2 gives neither.
            val decreasing = trace.down >= MIN_OBSERVATIONS && trace.down > trace.up
            val increasing = trace.up >= MIN_OBSERVATIONS && trace.up > trace.down
            when (field.kind) {
                PortalValueKind.BYTES -> {
                    // A byte field fills at most one slot, because the two flags exclude each
                    // other. better keeps the higher count and, on a tie, the field seen first.
                    if (decreasing) remaining = better(remaining, field to trace) { it.down }
                    if (increasing) used = better(used, field to trace) { it.up }
                }
                PortalValueKind.DURATION -> {
                    if (decreasing) timeLeft = better(timeLeft, field to trace) { it.down }
                }
            }
        }

        // The amounts come from this reply, not from memory, and a slot with no trend stays null.
        return PortalStatusSnapshot(
            dataRemainingBytes = remaining?.let { PortalFieldValue(it.first.amount, PortalFieldConfidence.MEDIUM) },
            dataUsedBytes = used?.let { PortalFieldValue(it.first.amount, PortalFieldConfidence.MEDIUM) },
            timeRemainingSeconds = timeLeft?.let { PortalFieldValue(it.first.amount, PortalFieldConfidence.MEDIUM) },
        )
    }

    fun forget(host: String) {
        store.remove(key(host))
    }

    private fun better(
        current: Pair<PortalRawField, Trace>?,
        candidate: Pair<PortalRawField, Trace>,
        score: (Trace) -> Int,
    ): Pair<PortalRawField, Trace> =
        if (current == null) candidate else if (score(candidate.second) > score(current.second)) candidate else current

    private fun prune(traces: Map<String, Trace>): Map<String, Trace> {
        // The sort is stable, so fields sharing one updatedAt keep their map order when the list
        // is cut.
        if (traces.size <= MAX_FIELDS_PER_HOST) return traces
        return traces.entries.sortedByDescending { it.value.updatedAt }.take(MAX_FIELDS_PER_HOST)
            .associate { it.key to it.value }
    }

    private fun load(host: String): Map<String, Trace> {
        val raw = store.read(host.let { key(it) }) ?: return emptyMap()
        // Unreadable JSON counts as no traces, so the next save overwrites it.
        return runCatching { gson.fromJson<Map<String, Trace>>(raw, TRACE_MAP) }.getOrNull().orEmpty()
    }

    private fun save(host: String, traces: Map<String, Trace>) {
        val k = key(host)
        store.write(k, gson.toJson(traces))
        val keys = store.keys()
        // Removes the first keys the store lists, skipping the one just written, until MAX_HOSTS
        // remain.
        if (keys.size > MAX_HOSTS) {
            keys.filter { it != k }.take(keys.size - MAX_HOSTS).forEach { store.remove(it) }
        }
    }

    /**
     * Lowercasing makes host names that differ only in case share one entry.
     */
    private fun key(host: String) = "host:${host.lowercase(Locale.ROOT)}"

    private companion object {
        /** Bounds on the remembered fields per host and on the remembered hosts. */
        const val MAX_FIELDS_PER_HOST = 24
        const val MAX_HOSTS = 12

        /** Moves in one direction needed before a field counts as a trend, not noise. */
        const val MIN_OBSERVATIONS = 2

        val TRACE_MAP: Type = object : TypeToken<Map<String, Trace>>() {}.type
    }
}
