package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** تقرير مالي شهري */
data class OwnerMonthlyReport(
    @SerializedName("month") val month: String,
    @SerializedName("network") val network: NetFinNetwork,
    @SerializedName("sales") val sales: String = "0",
    @SerializedName("orders") val orders: Int = 0,
    @SerializedName("buyers") val buyers: Int? = null,
    @SerializedName("average_order") val averageOrder: String? = null,
    @SerializedName("owner_share") val ownerShare: String = "0",
    @SerializedName("platform_share") val platformShare: String = "0",
    @SerializedName("platform_percent") val platformPercent: Double? = null,
    @SerializedName("refunds") val refunds: String = "0",
    @SerializedName("paid_out") val paidOut: String = "0",
    @SerializedName("cards_added") val cardsAdded: Int = 0,
    @SerializedName("cards_sold") val cardsSold: Int = 0,
    @SerializedName("best_day") val bestDay: NetFinDay? = null,
    @SerializedName("top_package") val topPackage: NetFinPackage? = null,
    @SerializedName("by_package") val byPackage: List<NetFinPackage> = emptyList(),
    @SerializedName("daily") val daily: List<NetFinDay> = emptyList(),
    @SerializedName("previous") val previous: OwnerMonthPrev = OwnerMonthPrev(),
    @SerializedName("change_percent") val change: OwnerMonthChange = OwnerMonthChange()
)
