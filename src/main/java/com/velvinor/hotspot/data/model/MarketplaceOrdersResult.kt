/*
 * Maps a JSON object whose "orders" key holds a list of MarketplaceOrder.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class MarketplaceOrdersResult(
    @SerializedName("orders")
    val orders: List<MarketplaceOrder> = emptyList(),
)
