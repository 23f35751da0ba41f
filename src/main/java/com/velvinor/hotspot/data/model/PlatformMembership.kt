/*
 * Pairs a network's id with its display name, read through Gson.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Neither field has a default.
 */
data class PlatformMembership(
    @SerializedName("network_id") val networkId: String,
    @SerializedName("network_name") val networkName: String
)
