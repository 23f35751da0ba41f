package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * One entry of a top-up request's history. The sheet shows the label, or the type when there is
 * no label, with the optional message and time under it.
 */
data class WalletTopupTimelineEntry(
    @SerializedName("type") val type: String? = null,
    @SerializedName("label") val label: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
