/*
 * Carries one live sample of a server's interfaces, core count, total memory and a series of
 * points.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * The at timestamp defaults to zero, and points defaults to an empty list.
 */
data class ServerLive(
    @SerializedName("at") val at: Long = 0L,
    @SerializedName("interfaces") val interfaces: LiveInterfaces? = null,
    @SerializedName("cores") val cores: Int = 0,
    @SerializedName("mem_total") val memTotal: Double = 0.0,
    @SerializedName("points") val points: List<LivePoint> = emptyList()
)
