package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** Live system snapshot. */
data class ServerSnapshot(
    @SerializedName("at") val at: String,
    @SerializedName("host") val host: ServerHost = ServerHost(),
    @SerializedName("api") val api: ServerApi = ServerApi(),
    @SerializedName("database") val database: ServerDatabase = ServerDatabase(),
    @SerializedName("redis") val redis: ServerRedis? = null,
    @SerializedName("traffic") val traffic: ServerTraffic = ServerTraffic(),
    @SerializedName("watchdog") val watchdog: ServerWatchdog? = null,
    @SerializedName("series") val series: List<ServerPoint> = emptyList(),
    @SerializedName("panel") val panel: ServerPanel? = null,
)
