/*
 * Groups alert rules by network and by card, and both lists default to empty in Kotlin.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class AlertSettingsResult(
    @SerializedName("networks")
    val networks: List<NetworkAlertRule> = emptyList(),
    @SerializedName("cards")
    val cards: List<CardAlertRule> = emptyList(),
)
