/*
 * Records one health sample as an at string and an ok flag that defaults to true.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class HealthPoint(
    @SerializedName("at") val at: String = "",
    @SerializedName("ok") val ok: Boolean = true,
)
