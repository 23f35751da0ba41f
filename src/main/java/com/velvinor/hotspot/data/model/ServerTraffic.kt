package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Recent API traffic summary (aggregate counts + average latency).
 */
data class ServerTraffic(
    @SerializedName("requests_5m") val requests5m: Int = 0,
    @SerializedName("requests_1h") val requests1h: Int = 0,
    @SerializedName("errors_1h")   val errors1h: Int = 0,
    @SerializedName("avg_ms_1h")   val avgMs1h: Int? = null
)
