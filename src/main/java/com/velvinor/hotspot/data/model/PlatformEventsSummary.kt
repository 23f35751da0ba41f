/*
 * Aggregates event statistics, namely severity counts, per-category totals, top IP counts and
 * failed logins. Each defaults to empty or zero.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class PlatformEventsSummary(
    @SerializedName("severity") val severity: EventSeverityCounts = EventSeverityCounts(),
    @SerializedName("categories") val categories: Map<String, Int> = emptyMap(),
    @SerializedName("top_ips") val topIps: List<EventIpCount> = emptyList(),
    @SerializedName("failed_logins") val failedLogins: Int = 0,
)
