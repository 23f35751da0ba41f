package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * One subscription package.
 */
data class SubscriptionPackage(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("price") val price: String,
    @SerializedName("currency") val currency: String = "YER",
    @SerializedName("data") val data: String,
    @SerializedName("validity") val validity: String,
    @SerializedName("renewable") val renewable: Boolean = false,
)
