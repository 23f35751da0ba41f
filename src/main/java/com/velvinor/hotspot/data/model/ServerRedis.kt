/*
 * Carries a snapshot's Redis figures, mapped by Gson from snake_case JSON keys; version and keys
 * are nullable when absent.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class ServerRedis(
    @SerializedName("version") val version: String? = null,
    @SerializedName("memory_used") val memoryUsed: Double = 0.0,
    @SerializedName("clients") val clients: Int = 0,
    @SerializedName("uptime_seconds") val uptimeSeconds: Long = 0,
    @SerializedName("keys") val keys: Long? = null,
)
