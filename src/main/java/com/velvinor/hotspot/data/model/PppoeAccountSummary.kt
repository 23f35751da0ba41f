/*
 * Describes one PPPoE account as read from or written to JSON by Gson, mapping each snake_case key
 * to a Kotlin property. It is nested inside the list, current-account and link result types.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id, routerId, username and status lack defaults, so Kotlin callers must supply them. Byte
 * figures are strings and time figures are Long seconds, so byte values need parsing before
 * arithmetic. Timestamps stay unparsed strings.
 */
data class PppoeAccountSummary(
    @SerializedName("id") val id: String,
    @SerializedName("account_type") val accountType: String = "pppoe",
    @SerializedName("router_id") val routerId: String,
    @SerializedName("router_name") val routerName: String? = null,
    @SerializedName("network_name") val networkName: String? = null,
    @SerializedName("username") val username: String,
    @SerializedName("plan_name") val planName: String? = null,
    @SerializedName("status") val status: String,
    @SerializedName("is_online") val isOnline: Boolean = false,
    @SerializedName("ip_address") val ipAddress: String? = null,
    @SerializedName("total_bytes") val totalBytes: String? = null,
    @SerializedName("used_bytes") val usedBytes: String? = null,
    @SerializedName("remaining_bytes") val remainingBytes: String? = null,
    @SerializedName("total_time_seconds") val totalTimeSeconds: Long? = null,
    @SerializedName("used_time_seconds") val usedTimeSeconds: Long? = null,
    @SerializedName("remaining_time_seconds") val remainingTimeSeconds: Long? = null,
    @SerializedName("started_at") val startedAt: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("last_synced_at") val lastSyncedAt: String? = null,
    @SerializedName("is_current") val isCurrent: Boolean = false,
    @SerializedName("linked_at") val linkedAt: String? = null
)
