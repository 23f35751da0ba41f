/*
 * Gson-mapped banner list. If max_active is absent, maxActive stays 10.
 */
package com.velvinor.hotspot.data

import com.google.gson.annotations.SerializedName

data class PromoBannerList(
    @SerializedName("banners") val banners: List<PromoBanner> = emptyList(),
    @SerializedName("max_active") val maxActive: Int = 10,
)
