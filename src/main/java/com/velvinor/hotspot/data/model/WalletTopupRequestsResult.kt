package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * The customer's own top-up requests. A missing "topup_requests" key gives an empty list.
 */
data class WalletTopupRequestsResult(
    @SerializedName("topup_requests") val topupRequests: List<WalletTopupRequest> = emptyList()
)
