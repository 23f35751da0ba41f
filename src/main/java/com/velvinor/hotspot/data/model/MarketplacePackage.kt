/*
 * Holds one marketplace package as Gson reads it from JSON, with each property tied to its
 * snake_case key through @SerializedName so the Kotlin names can differ from the wire names.
 * Amounts, prices and balances are kept as strings rather than numbers. Several values only make
 * sense together: dataAmount goes with dataUnit, and validityValue goes with validityUnit.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * The nested network object may be null, while networkId is always required, so only the id can be
 * counted on to name the package's network. Default values such as forCards true, discountPercent
 * 0.0 and soldQuantity 0 apply when the object is built in Kotlin code with those arguments left
 * out.
 */
data class MarketplacePackage(
    @SerializedName("id")
    val id: String,
    @SerializedName("network_id")
    val networkId: String,
    @SerializedName("network")
    val network: MarketplaceNetwork? = null,
    @SerializedName("name")
    val name: String,
    @SerializedName("denomination")
    val denomination: String,
    @SerializedName("data_amount")
    val dataAmount: String,
    @SerializedName("data_unit")
    val dataUnit: String,
    @SerializedName("validity_value")
    val validityValue: Int,
    @SerializedName("validity_unit")
    val validityUnit: String,
    @SerializedName("sale_price")
    val salePrice: String,
    @SerializedName("customer_price")
    val customerPrice: String? = null,
    @SerializedName("discount_percent")
    val discountPercent: Double = 0.0,
    @SerializedName("is_reseller_price")
    val isResellerPrice: Boolean = false,
    @SerializedName("reseller_available")
    val resellerAvailable: String? = null,
    @SerializedName("reseller_balance")
    val resellerBalance: String? = null,
    @SerializedName("currency")
    val currency: String,
    @SerializedName("requires_phone_number")
    val requiresPhoneNumber: Boolean,
    @SerializedName("user_manager_profile")
    val userManagerProfile: String? = null,
    @SerializedName("for_cards")
    val forCards: Boolean = true,
    @SerializedName("for_broadband")
    val forBroadband: Boolean = false,
    @SerializedName("credential_type")
    val credentialType: String,
    @SerializedName("fulfillment_type")
    val fulfillmentType: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("sort_order")
    val sortOrder: Int,
    @SerializedName("available_quantity")
    val availableQuantity: Int,
    @SerializedName("sold_quantity")
    val soldQuantity: Int = 0,
    @SerializedName("total_quantity")
    val totalQuantity: Int = 0
)
