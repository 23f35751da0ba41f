/*
 * Carries one generated card's username and a password that may be null.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class GeneratedCard(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String? = null,
)
