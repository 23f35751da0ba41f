/*
 * Holds one hotspot session of a card as decoded from JSON, with each Kotlin property bound to its
 * snake_case key through Gson's SerializedName.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id lacks a default. Byte counters arrive as strings, durations as whole seconds, and
 * timestamps stay unparsed strings.
 */
data class CardActiveSessionSummary(
    @SerializedName("id") val id: String,
    @SerializedName("ip_address") val ipAddress: String? = null,
    @SerializedName("mac_address") val macAddress: String? = null,
    @SerializedName("bytes_in") val bytesIn: String? = null,
    @SerializedName("bytes_out") val bytesOut: String? = null,
    @SerializedName("uptime_seconds") val uptimeSeconds: Long? = null,
    @SerializedName("idle_seconds") val idleSeconds: Long? = null,
    @SerializedName("session_time_left_seconds") val sessionTimeLeftSeconds: Long? = null,
    @SerializedName("login_by") val loginBy: String? = null,
    @SerializedName("first_seen_at") val firstSeenAt: String? = null,
    @SerializedName("last_seen_at") val lastSeenAt: String? = null,
    @SerializedName("is_active") val isActive: Boolean = false
)
