package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Server-parsed receipt preview: the fields that could be extracted from a
 * receipt (amount / sender / receiver-account / reference) and their source.
 */
data class ReceiptPreview(
    @SerializedName("amount") val amount: String? = null,
    @SerializedName("sender_name") val senderName: String? = null,
    @SerializedName("receiver_account") val receiverAccount: String? = null,
    @SerializedName("reference") val reference: String? = null,
    @SerializedName("source") val source: String? = null,
)
