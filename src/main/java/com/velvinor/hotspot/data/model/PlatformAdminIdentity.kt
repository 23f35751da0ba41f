/*
 * Holds the platform-admin identity decoded by Gson from snake_case JSON. Every field has a
 * default, so the value can also be built empty.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class PlatformAdminIdentity(
    @SerializedName("platform_admin") val platformAdmin: Boolean = false,
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("two_factor") val twoFactor: TwoFactorStatus? = null,
)
