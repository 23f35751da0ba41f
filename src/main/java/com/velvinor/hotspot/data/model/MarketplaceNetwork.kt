/*
 * Describes one marketplace network as read from JSON, with each snake_case key mapped to a Kotlin
 * property through SerializedName.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id, name, slug and status have no defaults; the other fields fall back to null, an empty
 * list, zero or false when built in Kotlin.
 */
data class MarketplaceNetwork(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("slug") val slug: String,
    @SerializedName("logo_url") val logoUrl: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("status") val status: String,
    @SerializedName("district_name") val districtName: String? = null,
    @SerializedName("locations") val locations: List<String> = emptyList(),
    @SerializedName("package_count") val packageCount: Int = 0,
    @SerializedName("is_favorite") val isFavorite: Boolean = false,
    @SerializedName("sales_paused") val salesPaused: Boolean = false,
)
