package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Wraps one request under "topup_request" (fetch, submit and reply all answer this way); a
 * missing key leaves the default request.
 */
data class WalletTopupRequestResult(
    @SerializedName("topup_request") val topupRequest: WalletTopupRequest = WalletTopupRequest()
)
