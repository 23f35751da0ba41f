/*
 * Maps JSON enabled and verified flags, both defaulting to false, plus an optional verified_until
 * kept as a raw string.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class TwoFactorStatus(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("verified") val verified: Boolean = false,
    @SerializedName("verified_until") val verifiedUntil: String? = null
)
