package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * A user found by the admin search. The phone is always there; the name and role may be absent.
 */
data class AdminSearchUser(
    @SerializedName("id") val id: String = "",
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("phone") val phone: String = "",
    @SerializedName("role") val role: String? = null
)
