/*
 * Holds a summary of one card, with total and remaining bytes kept as strings that stay null when
 * the response omits them.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class CardUsageCard(
    @SerializedName("card_id") val cardId: String = "",
    @SerializedName("username") val username: String = "",
    @SerializedName("total_bytes") val totalBytes: String? = null,
    @SerializedName("remaining_bytes") val remainingBytes: String? = null
)
