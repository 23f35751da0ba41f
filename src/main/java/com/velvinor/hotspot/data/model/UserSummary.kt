/*
 * Holds one user record from JSON: id, phone and phoneVerified are required, and every other field
 * is an optional nullable string defaulting to null.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class UserSummary(
    @SerializedName("id") val id: String,
    @SerializedName("phone") val phone: String,
    @SerializedName("account_no") val accountNo: String? = null,
    @SerializedName("phone_verified") val phoneVerified: Boolean,
    @SerializedName("status") val status: String? = null,
    @SerializedName("last_login_at") val lastLoginAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("governorate_id") val governorateId: String? = null,
    @SerializedName("governorate_name") val governorateName: String? = null,
    @SerializedName("district_id") val districtId: String? = null,
    @SerializedName("district_name") val districtName: String? = null
)
