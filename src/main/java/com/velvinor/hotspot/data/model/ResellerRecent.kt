package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

// one row of `recent`
data class ResellerRecent(
    @SerializedName("id") val id: String,
    @SerializedName("at") val at: String? = null,
    @SerializedName("package") val packageName: String = "",
    @SerializedName("cards") val cards: Int = 0,
    @SerializedName("paid") val paid: String = "0.00",
    @SerializedName("retail_value") val retailValue: String = "0.00",
    @SerializedName("margin") val margin: String = "0.00",
)
