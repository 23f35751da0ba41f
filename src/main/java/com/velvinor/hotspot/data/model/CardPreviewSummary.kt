/*
 * Summarizes a previewed card's router, user, status, and its data and time allowances.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Byte amounts are kept as strings rather than numbers, so callers must parse them before doing
 * arithmetic. Time amounts are Long seconds, and start and expiry times stay as unparsed strings.
 */
data class CardPreviewSummary(
    @SerializedName("router_id") val routerId: String,
    @SerializedName("router_name") val routerName: String? = null,
    @SerializedName("username") val username: String,
    @SerializedName("status") val status: String,
    @SerializedName("total_bytes") val totalBytes: String? = null,
    @SerializedName("used_bytes") val usedBytes: String? = null,
    @SerializedName("remaining_bytes") val remainingBytes: String? = null,
    @SerializedName("total_time_seconds") val totalTimeSeconds: Long? = null,
    @SerializedName("used_time_seconds") val usedTimeSeconds: Long? = null,
    @SerializedName("remaining_time_seconds") val remainingTimeSeconds: Long? = null,
    @SerializedName("started_at") val startedAt: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null
)
