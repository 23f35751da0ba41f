/*
 * Carries one period's sales, orders, owner share and daily entries, with each field mapped from
 * its JSON key by Gson.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Amounts are strings that default to "0", so callers must parse them; buyers and average order
 * may be null when absent.
 */
data class OwnerPeriod(
    @SerializedName("sales") val sales: String = "0",
    @SerializedName("orders") val orders: Int = 0,
    @SerializedName("owner_share") val ownerShare: String = "0",
    @SerializedName("buyers") val buyers: Int? = null,
    @SerializedName("average_order") val averageOrder: String? = null,
    @SerializedName("daily") val daily: List<NetFinDay> = emptyList(),
)
