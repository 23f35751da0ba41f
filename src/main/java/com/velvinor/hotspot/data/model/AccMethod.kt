/*
 * Pairs a payment method with an amount kept as text and an entry count that defaults to zero.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class AccMethod(
    @SerializedName("method") val method: String,
    @SerializedName("amount") val amount: String,
    @SerializedName("count")  val count: Int = 0,
)
