/*
 * Holds the package details nested in an order under the "package" key: name, denomination, data
 * amount with its unit, and validity as a number plus its unit.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class MarketplaceOrderPackage(
    @SerializedName("id")
    val id: String,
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
)
