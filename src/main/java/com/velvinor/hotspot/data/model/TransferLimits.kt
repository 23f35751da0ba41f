package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

// Wallet transfer limits and fees as reported by the server.
data class TransferLimits(
    @SerializedName("enabled") val enabled: Boolean = true,
    @SerializedName("min_amount") val minAmount: Double = 200.0,
    @SerializedName("daily_limit") val dailyLimit: Double = 0.0,
    @SerializedName("daily_count") val dailyCount: Int = 0,
    @SerializedName("used_today") val usedToday: Double = 0.0,
    @SerializedName("count_today") val countToday: Int = 0,
    @SerializedName("remaining_today") val remainingToday: Double = 0.0,
    @SerializedName("fee_fixed") val feeFixed: Double = 0.0,
    @SerializedName("fee_percent") val feePercent: Double = 0.0,
    @SerializedName("has_pin") val hasPin: Boolean = false
)
