package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** One sampled point of the snapshot series. */
data class ServerPoint(
    @SerializedName("at") val at: String,
    @SerializedName("disk_pct") val diskPct: Double? = null,
    @SerializedName("mem_used_pct") val memUsedPct: Double? = null,
    @SerializedName("load1") val load1: Double? = null,
    @SerializedName("ok") val ok: Boolean = true,
)
