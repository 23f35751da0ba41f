package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Owner-facing overview of a network: money totals, packages, stock,
 * router status and a short attention list.
 */
data class OwnerOverview(
    @SerializedName("network") val network: NetFinNetwork,
    @SerializedName("owner") val owner: NetFinOwner? = null,
    @SerializedName("today") val today: NetFinTotals = NetFinTotals(),
    @SerializedName("yesterday") val yesterday: NetFinTotals = NetFinTotals(),
    @SerializedName("this_month") val thisMonth: NetFinTotals = NetFinTotals(),
    @SerializedName("last_month") val lastMonth: NetFinTotals = NetFinTotals(),
    @SerializedName("last_30_days") val last30: OwnerPeriod = OwnerPeriod(),
    @SerializedName("by_package") val byPackage: List<NetFinPackage> = emptyList(),
    @SerializedName("stock") val stock: OwnerStockTotals = OwnerStockTotals(),
    @SerializedName("packages") val packages: List<OwnerStockPackage> = emptyList(),
    @SerializedName("router") val router: OwnerRouter? = null,
    @SerializedName("attention") val attention: List<OwnerAttention> = emptyList(),
)
