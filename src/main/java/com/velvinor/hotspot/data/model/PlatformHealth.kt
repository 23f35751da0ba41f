/*
 * Holds a platform health report read from JSON through Gson: a current snapshot, 24-hour uptime,
 * incidents, recent points and live data.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so an absent key leaves an empty list, a null or a default
 * HealthLive.
 */
data class PlatformHealth(
    @SerializedName("snapshot") val snapshot: HealthSnapshot? = null,
    @SerializedName("uptime_24h") val uptime24h: Double? = null,
    @SerializedName("incidents") val incidents: List<HealthIncident> = emptyList(),
    @SerializedName("recent") val recent: List<HealthPoint> = emptyList(),
    @SerializedName("live") val live: HealthLive = HealthLive()
)
