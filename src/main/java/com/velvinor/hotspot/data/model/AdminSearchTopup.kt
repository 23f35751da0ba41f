package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * A top-up request found by the admin search. The amount stays unparsed text; a missing status
 * reads as awaiting review.
 */
data class AdminSearchTopup(
    @SerializedName("id") val id: String = "",
    @SerializedName("request_number") val requestNumber: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("user_name") val userName: String? = null,
    @SerializedName("amount") val amount: String = "0",
    @SerializedName("created_at") val createdAt: String? = null
)
