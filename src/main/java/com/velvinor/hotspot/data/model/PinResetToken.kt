package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** Response carrying the PIN reset token. */
data class PinResetToken(
    @SerializedName("verified") val verified: Boolean = false,
    @SerializedName("reset_token") val resetToken: String
)
