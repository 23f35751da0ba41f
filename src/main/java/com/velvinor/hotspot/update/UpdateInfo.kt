package com.velvinor.hotspot.update

import com.google.gson.annotations.SerializedName

/**
 * The remote update manifest. Field names mirror the JSON keys.
 */
data class UpdateInfo(
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("version_name") val versionName: String = "",
    @SerializedName("min_supported_code") val minSupportedCode: Int = 0,
    @SerializedName("apk_url") val apkUrl: String = "",
    @SerializedName("sha256") val sha256: String = "",
    @SerializedName("size") val size: Long = 0,
    @SerializedName("notes") val notes: List<String> = emptyList(),
    @SerializedName("published_at") val publishedAt: String? = null,
) {
    /** True when this build's version code (188) is below the floor — update may not be dismissed. */
    val mandatory: Boolean get() = 188 < minSupportedCode
}
