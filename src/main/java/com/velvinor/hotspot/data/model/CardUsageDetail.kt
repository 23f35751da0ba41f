/*
 * Groups a card summary with holder, app, device and day breakdowns. Each part defaults to an
 * empty value, so a response missing a section still gives no null here.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class CardUsageDetail(
    @SerializedName("card") val card: CardUsageCard = CardUsageCard(),
    @SerializedName("holders") val holders: List<CardUsageHolder> = emptyList(),
    @SerializedName("apps") val apps: List<CardUsageApp> = emptyList(),
    @SerializedName("devices") val devices: List<CardUsageDevice> = emptyList(),
    @SerializedName("days") val days: List<CardUsageDay> = emptyList()
)
