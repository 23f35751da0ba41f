/*
 * One page of orders with their totals and paging position, mapped by Gson from snake_case keys.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * The defaults describe a single empty page: page 1 of 1 with zero totals.
 */
data class PlatformOrdersPage(
    @SerializedName("orders") val orders: List<PlatformOrder> = emptyList(),
    @SerializedName("totals") val totals: PlatformOrderTotals = PlatformOrderTotals(),
    @SerializedName("page") val page: Int = 1,
    @SerializedName("total_pages") val totalPages: Int = 1
)
