/*
 * Maps four platform amount fields from JSON through Gson, each a string defaulting to "0".
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class AccPlatform(
    @SerializedName("margin") val margin: String = "0",
    @SerializedName("gifts") val gifts: String = "0",
    @SerializedName("charges") val charges: String = "0",
    @SerializedName("net") val net: String = "0"
)
