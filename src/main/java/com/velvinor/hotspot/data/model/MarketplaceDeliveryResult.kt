/*
 * Holds the order id and delivery method read from a JSON delivery response.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class MarketplaceDeliveryResult(
    @SerializedName("order_id") val orderId: String,
    @SerializedName("delivery_method") val deliveryMethod: String,
)
