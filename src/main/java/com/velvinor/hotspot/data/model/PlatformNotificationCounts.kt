/*
 * Gson-mapped queued and failed notification counts, both defaulting to zero.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class PlatformNotificationCounts(
    @SerializedName("queued") val queued: Int = 0,
    @SerializedName("failed") val failed: Int = 0
)
