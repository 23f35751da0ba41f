/*
 * Wraps one page of marketplace networks with an optional total and a flag for whether more
 * remain.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class MarketplaceNetworksResult(
    @SerializedName("networks") val networks: List<MarketplaceNetwork> = emptyList(),
    @SerializedName("total") val total: Int? = null,
    @SerializedName("has_more") val hasMore: Boolean = false,
)
