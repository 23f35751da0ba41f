/*
 * Pairs a card preview with a link token and its lifetime.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class CardPreviewResult(
    @SerializedName("link_token") val linkToken: String,
    @SerializedName("expires_in") val expiresIn: Long,
    @SerializedName("card_preview") val cardPreview: CardPreviewSummary
)
