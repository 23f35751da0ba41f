/*
 * Describes one governorate decoded from JSON, where only id and name are required and
 * districtCount falls back to zero.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class Governorate(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("name_en") val nameEn: String? = null,
    @SerializedName("code") val code: String? = null,
    @SerializedName("district_count") val districtCount: Int = 0,
)
