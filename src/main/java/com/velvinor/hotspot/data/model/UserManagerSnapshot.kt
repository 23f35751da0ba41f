/*
 * Bundles profile and customer name lists with a count of existing cards and an expires_in number.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class UserManagerSnapshot(
    @SerializedName("profiles") val profiles: List<String> = emptyList(),
    @SerializedName("customers") val customers: List<String> = emptyList(),
    @SerializedName("existing_cards") val existingCards: Int = 0,
    @SerializedName("expires_in") val expiresIn: Long = 0
)
