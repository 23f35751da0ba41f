/*
 * Describes an owner's account state: review status, paused card sales or subscriptions, notes and
 * network readiness, with each field mapped from JSON by Gson.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * The defaults give an active status with nothing paused and no notes.
 */
data class OwnerReadiness(
    @SerializedName("status") val status: String = "active",
    @SerializedName("review_note") val reviewNote: String? = null,
    @SerializedName("card_sales_paused") val cardSalesPaused: Boolean = false,
    @SerializedName("subscriptions_paused") val subscriptionsPaused: Boolean = false,
    @SerializedName("controls_note") val controlsNote: String? = null,
    @SerializedName("readiness") val readiness: NetworkReadiness? = null,
)
