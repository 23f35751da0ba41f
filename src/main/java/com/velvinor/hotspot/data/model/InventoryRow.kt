/*
 * Gson maps one JSON entry of InventoryReport's items list onto this row, each field by its
 * SerializedName key.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Sale price and sold value are kept as strings rather than parsed into numbers.
 */
data class InventoryRow(
    @SerializedName("package_id") val packageId: String,
    @SerializedName("name") val name: String,
    @SerializedName("total") val total: Int,
    @SerializedName("sold") val sold: Int,
    @SerializedName("remaining") val remaining: Int,
    @SerializedName("sale_price") val salePrice: String,
    @SerializedName("currency") val currency: String,
    @SerializedName("sold_value") val soldValue: String,
)
