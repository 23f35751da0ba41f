/*
 * Maps a network owner from JSON; id and phone need values, while fullName defaults to null and
 * existed to false when built in Kotlin.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class PlatformNetworkOwner(
    @SerializedName("id") val id: String,
    @SerializedName("phone") val phone: String,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("existed") val existed: Boolean = false,
)
