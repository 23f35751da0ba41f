/*
 * Describes one network's finance report as decoded from JSON, with Gson mapping each snake_case
 * key to a Kotlin property through SerializedName.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Five fixed time windows and period share one totals type, each defaulting to an empty instance;
 * only network has no default, while owner and platformPercent default to null.
 */
data class NetworkFinance(
    @SerializedName("network")    val network: NetFinNetwork,
    @SerializedName("owner")      val owner: NetFinOwner? = null,
    @SerializedName("today")      val today: NetFinTotals = NetFinTotals(),
    @SerializedName("yesterday")  val yesterday: NetFinTotals = NetFinTotals(),
    @SerializedName("this_month") val thisMonth: NetFinTotals = NetFinTotals(),
    @SerializedName("last_month") val lastMonth: NetFinTotals = NetFinTotals(),
    @SerializedName("all_time")   val allTime: NetFinTotals = NetFinTotals(),
    @SerializedName("period")     val period: NetFinTotals = NetFinTotals(),
    @SerializedName("by_package") val byPackage: List<NetFinPackage> = emptyList(),
    @SerializedName("daily")      val daily: List<NetFinDay> = emptyList(),
    @SerializedName("payouts")    val payouts: List<NetFinPayout> = emptyList(),
    @SerializedName("platform_percent") val platformPercent: Double? = null
)
