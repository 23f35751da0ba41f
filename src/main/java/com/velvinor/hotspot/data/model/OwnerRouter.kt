/*
 * Reports one router's name, online flag, status, last contact time, last error and radius flag,
 * as Gson maps them from JSON.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * With no data, a router counts as offline, and its last-seen time stays an unparsed string.
 */
data class OwnerRouter(
    @SerializedName("name") val name: String? = null,
    @SerializedName("online") val online: Boolean = false,
    @SerializedName("status") val status: String? = null,
    @SerializedName("last_seen_at") val lastSeenAt: String? = null,
    @SerializedName("last_error") val lastError: String? = null,
    @SerializedName("radius") val radius: Boolean = false,
)
