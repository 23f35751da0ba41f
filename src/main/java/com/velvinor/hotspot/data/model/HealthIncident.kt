/*
 * Describes one health incident with from and to strings, a kind and minutes, all defaulting to
 * empty or zero.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class HealthIncident(
    @SerializedName("from") val from: String = "",
    @SerializedName("to") val to: String = "",
    @SerializedName("kind") val kind: String = "",
    @SerializedName("minutes") val minutes: Int = 0,
)
