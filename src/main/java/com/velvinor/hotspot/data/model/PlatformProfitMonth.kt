/*
 * Gson maps one month's profit figures here, holding amounts as strings alongside the from value.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class PlatformProfitMonth(
    @SerializedName("from")      val from: String      = "",
    @SerializedName("earned")    val earned: String    = "0",
    @SerializedName("withdrawn") val withdrawn: String = "0",
)
