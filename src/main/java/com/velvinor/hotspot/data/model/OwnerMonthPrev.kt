/*
 * Gson-parsed previous-month totals: sales and owner share are strings defaulting to "0", while
 * orders is an integer defaulting to zero.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class OwnerMonthPrev(
    @SerializedName("month") val month: String = "",
    @SerializedName("sales") val sales: String = "0",
    @SerializedName("owner_share") val ownerShare: String = "0",
    @SerializedName("orders") val orders: Int = 0
)
