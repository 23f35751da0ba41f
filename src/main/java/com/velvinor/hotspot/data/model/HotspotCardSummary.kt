/*
 * Holds one hotspot card decoded by Gson from snake_case JSON. It carries the card's router, byte
 * and time quotas, timestamps and a nested active-session summary.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Byte totals arrive as optional strings and must be parsed before any arithmetic, while time
 * quotas are optional Long seconds. Because id, routerId, username and status have no defaults,
 * Kotlin generates no no-arg constructor. Gson therefore skips these Kotlin defaults, so absent
 * keys leave fields null or false.
 */
data class HotspotCardSummary(
    @SerializedName("id") val id: String,
    @SerializedName("network_id") val networkId: String? = null,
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
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("last_synced_at") val lastSyncedAt: String? = null,
    @SerializedName("next_check_at") val nextCheckAt: String? = null,
    @SerializedName("active_session") val activeSession: CardActiveSessionSummary? = null,
    @SerializedName("is_current") val isCurrent: Boolean = false,
    @SerializedName("linked_at") val linkedAt: String? = null,
)
