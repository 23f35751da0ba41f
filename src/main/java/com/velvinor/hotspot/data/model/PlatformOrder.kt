/*
 * Gson-mapped order record, with each field tied to its snake_case JSON key; only id has no
 * default value.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * totalAmount is kept as decimal text such as "0.00" rather than a number, and status defaults to
 * the text "pending".
 */
data class PlatformOrder(
    @SerializedName("id") val id: String,
    @SerializedName("user_phone") val userPhone: String? = null,
    @SerializedName("network_name") val networkName: String? = null,
    @SerializedName("package_name") val packageName: String? = null,
    @SerializedName("quantity") val quantity: Int = 0,
    @SerializedName("total_amount") val totalAmount: String = "0.00",
    @SerializedName("status") val status: String = "pending",
    @SerializedName("created_at") val createdAt: String? = null
)
