/*
 * Gson maps a summary of sales, orders, owner and platform shares, refunds and paid-out sums into
 * this class, with every money field kept as text rather than a parsed number.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Buyers, average order and the from and to bounds are nullable with null defaults, so callers
 * must handle their absence.
 */
data class NetFinTotals(
    @SerializedName("sales")          val sales: String = "0",
    @SerializedName("orders")         val orders: Int = 0,
    @SerializedName("owner_share")    val ownerShare: String = "0",
    @SerializedName("platform_share") val platformShare: String = "0",
    @SerializedName("refunds")        val refunds: String = "0",
    @SerializedName("paid_out")       val paidOut: String = "0",
    @SerializedName("buyers")         val buyers: Int? = null,
    @SerializedName("average_order")  val averageOrder: String? = null,
    @SerializedName("from")           val from: String? = null,
    @SerializedName("to")             val to: String? = null
)
