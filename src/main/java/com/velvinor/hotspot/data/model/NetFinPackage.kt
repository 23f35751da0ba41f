/*
 * Gson maps per-package figures into this class: card and order counts, plus amount and owner
 * share kept as decimal text.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * When these fields are omitted from a constructor call, they default to zero or "0".
 */
data class NetFinPackage(
    @SerializedName("name")           val name: String,
    @SerializedName("cards")          val cards: Int = 0,
    @SerializedName("orders")         val orders: Int = 0,
    @SerializedName("amount")         val amount: String = "0",
    @SerializedName("owner_share")    val ownerShare: String = "0",
    @SerializedName("share_of_sales") val shareOfSales: Int = 0
)
