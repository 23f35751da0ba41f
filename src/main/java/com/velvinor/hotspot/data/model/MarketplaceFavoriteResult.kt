/*
 * Maps a JSON favorite response to a network id and its favorite flag.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class MarketplaceFavoriteResult(
    @SerializedName("favorite") val favorite: Boolean,
    @SerializedName("network_id") val networkId: String,
)
