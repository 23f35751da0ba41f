/*
 * Reports the outcome of linking a card, together with the card and session summaries.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Alert preferences may be absent, and then stay null.
 */
data class CardLinkResult(
    @SerializedName("linked") val linked: Boolean,
    @SerializedName("current_card") val currentCard: HotspotCardSummary,
    @SerializedName("active_session") val activeSession: ActiveSessionSummary,
    @SerializedName("alert_preferences") val alertPreferences: AlertPreferences? = null
)
