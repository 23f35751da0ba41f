/*
 * Holds the admin dashboard counters that Gson reads from JSON keys such as package_count; total
 * sales arrive as text, not a number.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class NetworkAdminDashboard(
    @SerializedName("package_count") val packageCount: Int,
    @SerializedName("available_cards") val availableCards: Int,
    @SerializedName("sold_cards") val soldCards: Int,
    @SerializedName("paid_orders") val paidOrders: Int,
    @SerializedName("total_sales") val totalSales: String
)
