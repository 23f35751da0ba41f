package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * حركة محفظة على المنصّة (إيصال). اسم الحقل = مفتاح JSON.
 */
data class PlatformVoucher(
    @SerializedName("reference") val reference: String,
    @SerializedName("network_name") val networkName: String? = null,
    @SerializedName("user_phone") val userPhone: String? = null,
    @SerializedName("user_name") val userName: String? = null,
    @SerializedName("direction") val direction: String = "debit",
    @SerializedName("amount") val amount: String = "0.00",
    @SerializedName("balance_after") val balanceAfter: String? = null,
    @SerializedName("note") val note: String? = null,
    @SerializedName("issued_at") val issuedAt: String? = null,
)
