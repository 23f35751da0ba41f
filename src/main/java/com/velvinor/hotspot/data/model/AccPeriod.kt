/*
 * Holds the optional from and to bounds of a period, both as text.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class AccPeriod(
    @SerializedName("from") val from: String? = null,
    @SerializedName("to")   val to: String? = null,
)
