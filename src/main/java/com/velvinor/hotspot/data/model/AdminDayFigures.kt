/*
 * Holds one period's sales, profit, top-up and new-user figures; the dashboard uses it for today,
 * yesterday and the month.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Amounts are strings defaulting to "0", so callers must parse them before doing arithmetic.
 */
data class AdminDayFigures(
    @SerializedName("sales_amount")    val salesAmount: String = "0",
    @SerializedName("sales_count")     val salesCount: Int = 0,
    @SerializedName("platform_profit") val platformProfit: String = "0",
    @SerializedName("topups_amount")   val topupsAmount: String = "0",
    @SerializedName("topups_count")    val topupsCount: Int = 0,
    @SerializedName("new_users")       val newUsers: Int = 0,
)
