/*
 * Carries a JSON flag for whether a current card exists, plus that card's summary when provided.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class LinkStatusResult(
    @SerializedName("has_current_card") val hasCurrentCard: Boolean,
    @SerializedName("current_card") val currentCard: HotspotCardSummary? = null,
)
