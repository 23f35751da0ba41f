/*
 * Pairs stock totals with per-package stock entries read from JSON by Gson.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * The defaults give empty totals and no packages.
 */
data class OwnerStock(
    @SerializedName("totals") val totals: OwnerStockTotals = OwnerStockTotals(),
    @SerializedName("packages") val packages: List<OwnerStockPackage> = emptyList(),
)
