/*
 * Envelope holding the list of SubscriptionNetwork entries, defaulting to empty.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class SubscriptionNetworksResult(
    @SerializedName("networks") val networks: List<SubscriptionNetwork> = emptyList(),
)
