/*
 * Gson model of one day's topups, sales, margin and outflow, with amounts as strings and day
 * required.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class AccDay(
    @SerializedName("day") val day: String,
    @SerializedName("topups") val topups: String = "0",
    @SerializedName("sales") val sales: String = "0",
    @SerializedName("margin") val margin: String = "0",
    @SerializedName("out") val out: String = "0",
)
