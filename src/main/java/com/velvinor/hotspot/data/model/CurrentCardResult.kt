/*
 * Wraps the optional current_card summary, where null means the response carried no card.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class CurrentCardResult(
    @SerializedName("current_card") val currentCard: HotspotCardSummary? = null,
)
