/*
 * Counts pending top-up requests tied to a network deletion, defaulting to zero.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class NetworkDeletionBlocks(
    @SerializedName("pending_topup_requests") val pendingTopupRequests: Int = 0
)
