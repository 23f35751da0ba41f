/*
 * Holds one host's system snapshot as read from JSON, with each SerializedName annotation mapping
 * a snake_case key to a Kotlin property.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so CPU percent and disk figures stay null when unknown, while
 * memory, uptime and cores fall back to zero.
 */
data class ServerHost(
    @SerializedName("hostname") val hostname: String? = null,
    @SerializedName("platform") val platform: String? = null,
    @SerializedName("uptime_seconds") val uptimeSeconds: Long = 0L,
    @SerializedName("cpu_model") val cpuModel: String? = null,
    @SerializedName("cpu_cores") val cpuCores: Int = 0,
    @SerializedName("cpu_percent") val cpuPercent: Double? = null,
    @SerializedName("load") val load: List<Double> = emptyList(),
    @SerializedName("mem_total") val memTotal: Double = 0.0,
    @SerializedName("mem_available") val memAvailable: Double = 0.0,
    @SerializedName("disk_total") val diskTotal: Double? = null,
    @SerializedName("disk_free") val diskFree: Double? = null
)
