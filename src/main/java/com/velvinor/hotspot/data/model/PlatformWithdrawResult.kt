package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** The server's word on a withdrawal from the platform's profit (the answer also carries the new figures). */
data class PlatformWithdrawResult(
    @SerializedName("message") val message: String? = null,
)
