/*
 * Gson model of one labelled amount line with an optional hint; the amount stays a string.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class AccBreak(
    @SerializedName("label") val label: String,
    @SerializedName("amount") val amount: String,
    @SerializedName("hint") val hint: String? = null,
)
