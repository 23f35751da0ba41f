/*
 * Holds the outcome of reading a receipt. Gson fills it from a JSON object, and each
 * SerializedName maps a snake_case key to its property. Apart from the three fields set to fixed
 * defaults and the flags list, every field is nullable and may be absent.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor. Gson can use it,
 * so keys missing from the JSON keep "pending", "green", false and an empty flags list.
 */
data class ReceiptVerification(
    @SerializedName("read_status") val readStatus: String = "pending",
    @SerializedName("confidence") val confidence: Int? = null,
    @SerializedName("bank_name") val bankName: String? = null,
    @SerializedName("amount") val amount: String? = null,
    @SerializedName("depositor_name") val depositorName: String? = null,
    @SerializedName("receiver_name") val receiverName: String? = null,
    @SerializedName("receiver_account") val receiverAccount: String? = null,
    @SerializedName("sender_account") val senderAccount: String? = null,
    @SerializedName("reference") val reference: String? = null,
    @SerializedName("date") val date: String? = null,
    @SerializedName("time") val time: String? = null,
    @SerializedName("currency") val currency: String? = null,
    @SerializedName("direction") val direction: String? = null,
    @SerializedName("flags") val flags: List<String> = emptyList(),
    @SerializedName("duplicate_of_id") val duplicateOfId: String? = null,
    @SerializedName("severity") val severity: String = "green",
    @SerializedName("blocked") val blocked: Boolean = false,
)
