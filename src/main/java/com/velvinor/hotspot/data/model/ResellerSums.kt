package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** الموزّع */
data class ResellerSums(
    @SerializedName("from")        val from: String? = null,
    @SerializedName("to")          val to: String?   = null,
    @SerializedName("orders")      val orders: Int   = 0,
    @SerializedName("cards")       val cards: Int    = 0,
    @SerializedName("paid")        val paid: String  = "0.00",
    @SerializedName("retail_value") val retailValue: String = "0.00",
    @SerializedName("margin")      val margin: String = "0.00",
    @SerializedName("owner_net")   val ownerNet: String? = null,
    @SerializedName("platform_fee") val platformFee: String? = null
)
