/*
 * Wraps the JSON cards array; a missing key leaves an empty list.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class CardUsageList(
    @SerializedName("cards") val cards: List<CardUsageSummary> = emptyList(),
)
