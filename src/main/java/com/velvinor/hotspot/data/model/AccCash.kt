/*
 * Gson model of cash in, out and net, kept as strings; the JSON key "in" maps to cashIn.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class AccCash(
    @SerializedName("in") val cashIn: String = "0",
    @SerializedName("out") val cashOut: String = "0",
    @SerializedName("net") val net: String = "0",
)
