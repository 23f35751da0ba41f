package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

// one row of `by_package`
data class ResellerPackageRow(
    @SerializedName("name") val name: String,
    @SerializedName("orders") val orders: Int = 0,
    @SerializedName("cards") val cards: Int = 0,
    @SerializedName("paid") val paid: String = "0.00",
    @SerializedName("margin") val margin: String = "0.00",
)
