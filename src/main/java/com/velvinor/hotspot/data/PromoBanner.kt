/*
 * One promo banner entry as read by Gson. Every property has a default, so Kotlin gives the class
 * a no-argument constructor, and keys missing from the JSON keep those defaults.
 */
package com.velvinor.hotspot.data

import com.google.gson.annotations.SerializedName

data class PromoBanner(
    @SerializedName("id") val id: String = "",
    @SerializedName("version") val version: String = "",
    @SerializedName("title") val title: String? = null,
    @SerializedName("link_url") val linkUrl: String? = null,
    @SerializedName("sort_order") val sortOrder: Int = 0,
    @SerializedName("image_path") val imagePath: String = "",
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("size_bytes") val sizeBytes: Int = 0,
)
