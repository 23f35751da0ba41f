/*
 * Wraps a list of events plus the latest id, both defaulting to empty.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class PlatformEvents(
    @SerializedName("events") val events: List<PlatformEvent> = emptyList(),
    @SerializedName("latest_id") val latestId: String? = null,
)
