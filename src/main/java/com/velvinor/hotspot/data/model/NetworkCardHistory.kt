/*
 * Groups card summaries under a network's slug and name, flagging the current network; cards
 * default to an empty list.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class NetworkCardHistory(
    @SerializedName("network_slug") val networkSlug: String,
    @SerializedName("network_name") val networkName: String,
    @SerializedName("is_current_network") val isCurrentNetwork: Boolean = false,
    @SerializedName("cards") val cards: List<HotspotCardSummary> = emptyList()
)
