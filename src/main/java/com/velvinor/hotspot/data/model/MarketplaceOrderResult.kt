/*
 * Maps a JSON object whose "order" key holds a single MarketplaceOrder.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class MarketplaceOrderResult(
    @SerializedName("order")
    val order: MarketplaceOrder
)
