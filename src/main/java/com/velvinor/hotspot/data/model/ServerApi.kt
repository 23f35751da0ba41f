/*
 * Holds API process status, such as uptime and memory figures, read from the JSON keys named in
 * each SerializedName annotation.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class ServerApi(
    @SerializedName("uptime_seconds") val uptimeSeconds: Long = 0L,
    @SerializedName("started_at")     val startedAt: String? = null,
    @SerializedName("node")           val node: String? = null,
    @SerializedName("rss")            val rss: Double = 0.0,
    @SerializedName("heap_used")      val heapUsed: Double = 0.0
)
