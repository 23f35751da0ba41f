/*
 * Holds one health report decoded by Gson, mapping snake_case JSON keys to pass/fail checks and
 * optional readings.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-arg constructor that Gson can use.
 * Missing keys then keep these defaults, with the four checks reading false.
 */
data class HealthSnapshot(
    @SerializedName("at") val at: String = "",
    @SerializedName("age_seconds") val ageSeconds: Long? = null,
    @SerializedName("api_ok") val apiOk: Boolean = false,
    @SerializedName("public_ok") val publicOk: Boolean = false,
    @SerializedName("containers_ok") val containersOk: Boolean = false,
    @SerializedName("net_ok") val netOk: Boolean = false,
    @SerializedName("disk_pct") val diskPct: Int? = null,
    @SerializedName("mem_avail_pct") val memAvailPct: Int? = null,
    @SerializedName("load1") val load1: Double? = null,
    @SerializedName("detail") val detail: String? = null
)
