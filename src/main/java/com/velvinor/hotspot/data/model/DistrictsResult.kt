/*
 * Gson model holding a districts list, which stays empty when the key is missing.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class DistrictsResult(
    @SerializedName("districts") val districts: List<District> = emptyList(),
)
