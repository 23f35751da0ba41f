/*
 * Gson fills these counts from the JSON totals object of InventoryReport.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class InventoryTotals(
    @SerializedName("total") val total: Int,
    @SerializedName("sold") val sold: Int,
    @SerializedName("remaining") val remaining: Int,
)
