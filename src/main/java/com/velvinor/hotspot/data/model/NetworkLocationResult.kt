/*
 * Holds a network's location from JSON: governorate and district ids and names, plus coverage
 * areas.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Ids and names default to null, and coverage areas default to an empty list.
 */
data class NetworkLocationResult(
    @SerializedName("governorate_id")   val governorateId: String? = null,
    @SerializedName("governorate_name") val governorateName: String? = null,
    @SerializedName("district_id")      val districtId: String? = null,
    @SerializedName("district_name")    val districtName: String? = null,
    @SerializedName("coverage_areas")   val coverageAreas: List<String> = emptyList()
)
