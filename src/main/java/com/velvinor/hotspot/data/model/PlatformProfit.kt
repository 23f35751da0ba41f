/*
 * Gson maps a profit summary here, keeping money totals as strings and nesting an optional month
 * breakdown and withdrawals.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys absent from the JSON keep these defaults.
 */
data class PlatformProfit(
    @SerializedName("earned")       val earned: String       = "0",
    @SerializedName("withdrawn")    val withdrawn: String    = "0",
    @SerializedName("available")    val available: String    = "0",
    @SerializedName("cash_on_hand") val cashOnHand: String?  = null,
    @SerializedName("month")        val month: PlatformProfitMonth? = null,
    @SerializedName("withdrawals")  val withdrawals: List<PlatformWithdrawal> = emptyList(),
)
