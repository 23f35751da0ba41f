/*
 * Gson-mapped sales count and total, the total held as a string.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class OperationsSummary(
    @SerializedName("sales_count") val salesCount: Int = 0,
    @SerializedName("sales_total") val salesTotal: String = "0.00"
)
