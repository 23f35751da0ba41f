package com.velvinor.hotspot.monitor

import android.content.Context

/**
 * Decides what a status page contained, and learns the router's own labels.
 *
 * Reading happens in a learning ladder rather than relying on any format being
 * known in advance.
 */
class PortalPageReader(context: Context) {

    private val jsonReader = PortalJsonReader()
    private val parser = PortalStatusParser()
    private val extractor = PortalFieldExtractor()
    private val memory = PortalFieldMemory(context)

    fun read(host: String, html: String): PortalReading {
        // A JSON reading is returned as is, so nothing is learned from it.
        jsonReader.read(html)?.let { return it }

        val parsed = parser.read(html)
        // Returns before observing, so login form labels are never learned.
        if (parsed.kind == PortalPageKind.LOGIN) return parsed

        val fields = extractor.extract(html)
        // Observed before either return below, so fields are learned even when known labels
        // already matched.
        memory.observe(host, fields)

        // Known labels take precedence over learned ones.
        if (parsed.snapshot.hasMeasurements) {
            return parsed.copy(source = PortalReadingSource.LABELS, fields = fields)
        }

        val learned = memory.resolve(host, fields)
        if (learned.hasMeasurements) {
            return PortalReading(
                PortalPageKind.STATUS,
                learned,
                PortalReadingSource.LEARNED,
                fields,
            )
        }

        return parsed.copy(fields = fields)
    }

    /** Drops what was learned from one router. */
    fun forget(host: String) = memory.forget(host)
}
