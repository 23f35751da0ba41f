/*
 * Represents one timestamped sample of metrics read from JSON, with short keys such as t and load1
 * mapped to property names.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Most metrics are nullable, but load1, rps and eps default to 0.0, and avg_ms is an Int rather
 * than a Double.
 */
data class LivePoint(
    @SerializedName("t") val t: Long,
    @SerializedName("cpu") val cpu: Double? = null,
    @SerializedName("mem_used_pct") val memUsedPct: Double? = null,
    @SerializedName("load1") val load1: Double = 0.0,
    @SerializedName("rx_bps") val rxBps: Double? = null,
    @SerializedName("tx_bps") val txBps: Double? = null,
    @SerializedName("disk_read_bps") val diskReadBps: Double? = null,
    @SerializedName("disk_write_bps") val diskWriteBps: Double? = null,
    @SerializedName("rps") val rps: Double = 0.0,
    @SerializedName("eps") val eps: Double = 0.0,
    @SerializedName("avg_ms") val avgMs: Int? = null,
)
