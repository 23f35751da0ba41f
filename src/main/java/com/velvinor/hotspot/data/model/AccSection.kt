/*
 * Pairs a required title with its lines, which default to empty.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class AccSection(
    @SerializedName("title") val title: String,
    @SerializedName("lines") val lines: List<AccLine> = emptyList()
)
