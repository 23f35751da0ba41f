package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** PIN status; the timestamps and `paymentAuth` are optional. */
data class PinStatus(
    @SerializedName("has_pin") val hasPin: Boolean = false,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("locked_until") val lockedUntil: String? = null,
    @SerializedName("payment_auth") val paymentAuth: String? = null
)
