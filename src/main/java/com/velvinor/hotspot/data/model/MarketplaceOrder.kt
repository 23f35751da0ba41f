/*
 * Describes one marketplace order as Gson reads it from JSON. Each property is bound to its
 * snake_case key by @SerializedName, so renaming a Kotlin property does not change the wire
 * format. The order nests its network, its package as MarketplaceOrderPackage and its purchased
 * card credentials, and it is wrapped by MarketplaceOrderResult or listed in
 * MarketplaceOrdersResult.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Money amounts and timestamps stay strings exactly as received, since nothing here parses them.
 * The JSON key "package" maps to packageData because package is a Kotlin keyword.
 */
data class MarketplaceOrder(
    @SerializedName("id")
    val id: String,
    @SerializedName("network")
    val network: MarketplaceNetwork,
    @SerializedName("package")
    val packageData: MarketplaceOrderPackage,
    @SerializedName("phone_number")
    val phoneNumber: String? = null,
    @SerializedName("quantity")
    val quantity: Int,
    @SerializedName("unit_sale_price")
    val unitSalePrice: String,
    @SerializedName("total_amount")
    val totalAmount: String,
    @SerializedName("list_amount")
    val listAmount: String? = null,
    @SerializedName("customer_discount")
    val customerDiscount: String? = null,
    @SerializedName("owner_amount")
    val ownerAmount: String? = null,
    @SerializedName("on_credit")
    val onCredit: Boolean = false,
    @SerializedName("shop_name")
    val shopName: String? = null,
    @SerializedName("currency")
    val currency: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("delivery_method")
    val deliveryMethod: String? = null,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("completed_at")
    val completedAt: String? = null,
    @SerializedName("cancelled_at")
    val cancelledAt: String? = null,
    @SerializedName("cards")
    val cards: List<PurchasedCardCredentials> = emptyList(),
)
