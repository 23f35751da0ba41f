/*
 * Gson maps one JSON day entry into this record, with sales kept as text and orders as a count.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class NetFinDay(
    @SerializedName("day")    val day: String,
    @SerializedName("sales")  val sales: String = "0",
    @SerializedName("orders") val orders: Int = 0
)
