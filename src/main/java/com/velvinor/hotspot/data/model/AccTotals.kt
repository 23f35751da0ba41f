/*
 * Carries credit, debit and net amounts as strings, each defaulting to zero.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class AccTotals(
    @SerializedName("credit") val credit: String = "0",
    @SerializedName("debit") val debit: String = "0",
    @SerializedName("net") val net: String = "0",
)
