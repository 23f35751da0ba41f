/*
 * Holds one page of admin top-up requests, with counts per key and paging markers for the next
 * page.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * When absent, hasMore defaults to false and nextBefore to null.
 */
data class AdminTopupRequestsResult(
    @SerializedName("topup_requests") val requests: List<AdminTopupRequest> = emptyList(),
    @SerializedName("counts") val counts: Map<String, Int> = emptyMap(),
    @SerializedName("has_more") val hasMore: Boolean = false,
    @SerializedName("next_before") val nextBefore: String? = null
)
