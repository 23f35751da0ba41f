package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * One network, identified by [id]. When [available] is false,
 * [unavailableReason] may carry a short reason.
 */
data class SubscriptionNetwork(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("governorate_name") val governorateName: String? = null,
    @SerializedName("district_name") val districtName: String? = null,
    @SerializedName("available") val available: Boolean = false,
    @SerializedName("unavailable_reason") val unavailableReason: String? = null,
)
