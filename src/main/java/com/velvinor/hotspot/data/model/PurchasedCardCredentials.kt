package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * A single hotspot card credential returned for a purchase. Depending on
 * [credentialType], either username / password or a voucher code is set.
 */
data class PurchasedCardCredentials(
    @SerializedName("id") val id: String,
    @SerializedName("serial_number") val serialNumber: String,
    @SerializedName("credential_type") val credentialType: String,
    @SerializedName("username") val username: String? = null,
    @SerializedName("password") val password: String? = null,
    @SerializedName("voucher_code") val voucherCode: String? = null,
)
