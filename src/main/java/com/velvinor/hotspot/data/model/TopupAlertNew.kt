package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** طلب شحن جديد. */
data class TopupAlertNew(
    @SerializedName("id") val id: String = "",
    @SerializedName("request_number") val requestNumber: String? = null,
    @SerializedName("amount") val amount: String = "",
    @SerializedName("customer") val customer: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
