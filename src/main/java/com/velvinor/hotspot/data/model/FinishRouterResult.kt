package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Result of finishing router setup: connection and RADIUS status, the
 * generated file's contents and location, and any [error].
 */
data class FinishRouterResult(
    @SerializedName("connected") val connected: Boolean = false,
    @SerializedName("radius_ok") val radiusOk: Boolean = false,
    @SerializedName("radius_problem") val radiusProblem: String? = null,
    @SerializedName("file_written") val fileWritten: Boolean = false,
    @SerializedName("file_contents") val fileContents: String? = null,
    @SerializedName("file_url") val fileUrl: String? = null,
    @SerializedName("error") val error: String? = null,
)
