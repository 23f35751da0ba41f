/*
 * Counts errors and warnings, each defaulting to zero.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class ServerLogCounts(
    @SerializedName("errors") val errors: Int = 0,
    @SerializedName("warnings") val warnings: Int = 0
)
