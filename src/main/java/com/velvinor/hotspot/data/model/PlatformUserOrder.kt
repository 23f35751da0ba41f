/*
 * Describes one order as it appears in the orders list of a user's detail reply.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field but id has a default; the total is kept as a decimal string, "0.00" when absent, and
 * status defaults to "pending".
 */
data class PlatformUserOrder(
    @SerializedName("id") val id: String,
    @SerializedName("network_name") val networkName: String? = null,
    @SerializedName("package_name") val packageName: String? = null,
    @SerializedName("quantity") val quantity: Int = 0,
    @SerializedName("total_amount") val totalAmount: String = "0.00",
    @SerializedName("status") val status: String = "pending",
    @SerializedName("created_at") val createdAt: String? = null
)
