package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** Result of a card import: how many cards were created and how many skipped. */
data class ImportCardsResult(
    @SerializedName("created") val created: Int,
    @SerializedName("skipped") val skipped: Int,
)
