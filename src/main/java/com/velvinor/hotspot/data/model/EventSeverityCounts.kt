package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** Counts of events bucketed by severity level. */
data class EventSeverityCounts(
    @SerializedName("info") val info: Int = 0,
    @SerializedName("notice") val notice: Int = 0,
    @SerializedName("warning") val warning: Int = 0,
    @SerializedName("critical") val critical: Int = 0,
)
