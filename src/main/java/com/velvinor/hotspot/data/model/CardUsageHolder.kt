/*
 * Holds one person linked to a card, mapped from snake_case JSON keys by Gson.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and absent keys keep
 * these defaults.
 */
data class CardUsageHolder(
    @SerializedName("id") val id: String = "",
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("phone") val phone: String = "",
    @SerializedName("linked_at") val linkedAt: String? = null,
    @SerializedName("is_current") val isCurrent: Boolean = false,
)
