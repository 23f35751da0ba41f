package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * One uploaded app release. [announcedAt] is null until a notice of it has been sent to users.
 */
data class AppReleaseItem(
    @SerializedName("id") val id: String = "",
    @SerializedName("version_name") val versionName: String = "",
    @SerializedName("announced_at") val announcedAt: String? = null
)
