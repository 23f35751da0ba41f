package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * One uploaded app release. [announcedAt] is null until a notice of it has been sent to users; a
 * [mandatory] release makes every older app update before it goes on.
 */
data class AppReleaseItem(
    @SerializedName("id") val id: String = "",
    @SerializedName("version_name") val versionName: String = "",
    @SerializedName("announced_at") val announcedAt: String? = null,
    @SerializedName("version_code") val versionCode: Long = 0,
    @SerializedName("mandatory") val mandatory: Boolean = false,
    @SerializedName("notes") val notes: String? = null,
    @SerializedName("published_at") val publishedAt: String? = null,
)
