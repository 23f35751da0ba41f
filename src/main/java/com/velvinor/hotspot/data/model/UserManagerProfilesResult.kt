/*
 * Holds profile names as plain strings and a cached flag, defaulting to an empty list and false.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class UserManagerProfilesResult(
    @SerializedName("profiles") val profiles: List<String> = emptyList(),
    @SerializedName("cached") val cached: Boolean = false
)
