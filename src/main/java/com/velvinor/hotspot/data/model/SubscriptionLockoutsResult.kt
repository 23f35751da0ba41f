package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Envelope holding the list of [SubscriptionLockout]s.
 */
data class SubscriptionLockoutsResult(
    @SerializedName("locked") val locked: List<SubscriptionLockout> = emptyList(),
)
