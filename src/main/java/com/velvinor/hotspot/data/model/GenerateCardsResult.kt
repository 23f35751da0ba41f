/*
 * Holds the decoded result of a card generation request, with Gson @SerializedName mapping the
 * JSON keys to fields, including the counts, the profile and credential type used, and the list of
 * generated cards.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class GenerateCardsResult(
    @SerializedName("requested") val requested: Int,
    @SerializedName("sent") val sent: Int,
    @SerializedName("cancelled") val cancelled: Boolean = false,
    @SerializedName("created") val created: Int,
    @SerializedName("failed") val failed: Int,
    @SerializedName("replaced") val replaced: Int = 0,
    @SerializedName("profile") val profile: String,
    @SerializedName("credential_type") val credentialType: String,
    @SerializedName("cards") val cards: List<GeneratedCard> = emptyList(),
)
