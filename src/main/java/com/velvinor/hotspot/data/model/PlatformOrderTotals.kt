/*
 * Gson-mapped totals for completed orders: a count plus sales and how they split between owner and
 * platform.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * All three money fields are strings defaulting to "0.00".
 */
data class PlatformOrderTotals(
    @SerializedName("completed_count") val completedCount: Int = 0,
    @SerializedName("sales") val sales: String = "0.00",
    @SerializedName("owner_share") val ownerShare: String = "0.00",
    @SerializedName("platform_share") val platformShare: String = "0.00"
)
