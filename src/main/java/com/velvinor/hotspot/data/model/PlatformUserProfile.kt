/*
 * Maps a user's profile JSON, including account and transfer settings, role and status,
 * verification and admin flags, memberships, and optional governorate and district location, from
 * snake_case keys via Gson.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id and phone are required; the transfer daily limit may be null while transfersBlocked
 * defaults to false, role defaults to "customer", status to "active", and each geo id travels with
 * its matching name.
 */
data class PlatformUserProfile(
    @SerializedName("id") val id: String,
    @SerializedName("phone") val phone: String,
    @SerializedName("account_no") val accountNo: String? = null,
    @SerializedName("transfer_daily_limit") val transferDailyLimit: Double? = null,
    @SerializedName("transfers_blocked") val transfersBlocked: Boolean = false,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("role") val role: String = "customer",
    @SerializedName("status") val status: String = "active",
    @SerializedName("verified") val verified: Boolean = false,
    @SerializedName("platform_admin") val platformAdmin: Boolean = false,
    @SerializedName("network_name") val networkName: String? = null,
    @SerializedName("last_login_at") val lastLoginAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("memberships") val memberships: List<PlatformMembership> = emptyList(),
    // Geo (may be null)
    @SerializedName("governorate_id") val governorateId: String? = null,
    @SerializedName("governorate_name") val governorateName: String? = null,
    @SerializedName("district_id") val districtId: String? = null,
    @SerializedName("district_name") val districtName: String? = null,
)
