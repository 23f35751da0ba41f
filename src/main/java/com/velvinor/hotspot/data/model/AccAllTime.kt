/*
 * Gson model of all-time account totals kept as strings; since every field has a default, Kotlin
 * gives a no-arg constructor and absent JSON fields stay "0".
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class AccAllTime(
    @SerializedName("topups") val topups: String = "0",
    @SerializedName("withdrawals") val withdrawals: String = "0",
    @SerializedName("payouts") val payouts: String = "0",
    @SerializedName("sales") val sales: String = "0",
    @SerializedName("owner_earnings") val ownerEarnings: String = "0",
    @SerializedName("refunds") val refunds: String = "0",
    @SerializedName("gifts") val gifts: String = "0",
    @SerializedName("charges") val charges: String = "0",
)
