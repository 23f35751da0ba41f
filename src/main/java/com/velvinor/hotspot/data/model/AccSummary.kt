/*
 * Holds one accounting summary from JSON: period, cash and platform figures plus section,
 * payment-method and daily breakdowns.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so keys missing from JSON leave empty values.
 */
data class AccSummary(
    @SerializedName("period") val period: AccPeriod = AccPeriod(),
    @SerializedName("cash") val cash: AccCash = AccCash(),
    @SerializedName("platform") val platform: AccPlatform = AccPlatform(),
    @SerializedName("sections") val sections: List<AccSection> = emptyList(),
    @SerializedName("by_method") val byMethod: List<AccMethod> = emptyList(),
    @SerializedName("daily") val daily: List<AccDay> = emptyList(),
)
