package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** Inventory report for one network. */
data class InventoryReport(
    @SerializedName("network_name") val networkName: String,
    @SerializedName("generated_at") val generatedAt: String,
    @SerializedName("items") val items: List<InventoryRow> = emptyList(),
    @SerializedName("totals") val totals: InventoryTotals,
)
