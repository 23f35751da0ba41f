/*
 * Holds network totals broken down by status, mapped from JSON keys such as pending_approval.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each count defaults to zero when built in Kotlin.
 */
data class PlatformNetworkCounts(
    @SerializedName("total") val total: Int = 0,
    @SerializedName("active") val active: Int = 0,
    @SerializedName("disabled") val disabled: Int = 0,
    @SerializedName("suspended") val suspended: Int = 0,
    @SerializedName("pending_approval") val pendingApproval: Int = 0,
)
