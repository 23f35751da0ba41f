/*
 * Names a district by id, with an optional English name alongside name.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class District(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("name_en") val nameEn: String? = null,
)
