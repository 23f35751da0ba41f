package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * حركة سحب من أموال المنصّة، وقد تكون ملغاة (cancelled_at مع سبب الإلغاء).
 * اسم الحقل = مفتاح JSON.
 */
data class PlatformWithdrawal(
    @SerializedName("id") val id: String,
    @SerializedName("amount") val amount: String,
    @SerializedName("channel") val channel: String? = null,
    @SerializedName("note") val note: String? = null,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("created_by") val createdBy: String? = null,
    @SerializedName("cancelled_at") val cancelledAt: String? = null,
    @SerializedName("cancel_reason") val cancelReason: String? = null,
)
