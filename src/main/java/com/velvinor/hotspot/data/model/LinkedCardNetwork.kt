/*
 * Holds three optional JSON strings (slug, name and match), each defaulting to null in Kotlin
 * constructor calls.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class LinkedCardNetwork(
    @SerializedName("slug") val slug: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("match") val match: String? = null,
)
