/*
 * Gson-mapped totals of stock across packages, with the stock value carried as a string and counts
 * of low and empty packages.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class OwnerStockTotals(
    @SerializedName("available") val available: Int = 0,
    @SerializedName("sold") val sold: Int = 0,
    @SerializedName("total") val total: Int = 0,
    @SerializedName("stock_value") val stockValue: String = "0",
    @SerializedName("low_count") val lowCount: Int = 0,
    @SerializedName("empty_count") val emptyCount: Int = 0
)
