/*
 * Carries the result of a voucher operation; amounts are kept as strings defaulting to "0.00"
 * rather than numbers, and number may be null.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class VoucherResult(
    @SerializedName("number")
    val number: String? = null,
    @SerializedName("balance")
    val balance: String = "0.00",
    @SerializedName("debt")
    val debt: String = "0.00",
    @SerializedName("paid_debt")
    val paidDebt: String = "0.00",
    @SerializedName("topped_up")
    val toppedUp: String = "0.00"
)
