package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Result of a platform action; fields the action does not return keep their defaults.
 * `balance_after` is a plain string.
 */
data class PlatformActionResult(
    @SerializedName("voucher") val voucher: PlatformVoucher? = null,
    @SerializedName("password_set") val passwordSet: Boolean = false,
    @SerializedName("sessions_revoked") val sessionsRevoked: Int = 0,
    @SerializedName("platform_admin") val platformAdmin: Boolean = false,
    @SerializedName("granted") val granted: Boolean = false,
    @SerializedName("balance_after") val balanceAfter: String? = null
)
