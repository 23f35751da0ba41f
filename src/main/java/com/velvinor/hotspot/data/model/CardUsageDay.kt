/*
 * Holds one day's byte total for a card; day defaults to an empty string.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class CardUsageDay(
    @SerializedName("day") val day: String = "",
    @SerializedName("total_bytes") val totalBytes: String? = null
)
