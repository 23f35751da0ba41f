/*
 * Holds one sign-in session entry read from JSON by Gson, with each field bound to the snake_case
 * key in its SerializedName annotation.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field except id has a default in the constructor.
 */
data class SessionItem(
    @SerializedName("id")             val id: String,
    @SerializedName("name")           val name: String? = null,
    @SerializedName("platform")       val platform: String? = null,
    @SerializedName("current")        val current: Boolean = false,
    @SerializedName("signed_in_at")   val signedInAt: String? = null,
    @SerializedName("last_active_at") val lastActiveAt: String? = null,
    @SerializedName("networks")       val networks: List<String> = emptyList()
)
