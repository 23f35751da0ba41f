package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * One of the customer's own top-up requests, as the request sheet shows it. Status is one of
 * "pending", "under_review", "needs_information", "approved" or "rejected"; the amount stays the
 * unparsed text the server sends. Every field has a default, so Gson uses the no-argument
 * constructor and absent keys keep these values.
 */
data class WalletTopupRequest(
    @SerializedName("id") val id: String = "",
    @SerializedName("request_number") val requestNumber: String? = null,
    @SerializedName("status") val status: String = "pending",
    /** The server's wording of the status. */
    @SerializedName("status_label") val statusLabel: String? = null,
    @SerializedName("amount") val amount: String = "0",
    @SerializedName("payment_method_name") val paymentMethodName: String? = null,
    /** The receiving account the customer deposited into, and the name it is held in. */
    @SerializedName("account_number") val accountNumber: String? = null,
    @SerializedName("owner_name") val ownerName: String? = null,
    @SerializedName("depositor_name") val depositorName: String? = null,
    /** The customer's note on the request. */
    @SerializedName("note") val note: String? = null,
    /** The customer's latest reply to a request for more information. */
    @SerializedName("customer_reply") val customerReply: String? = null,
    @SerializedName("admin_note") val adminNote: String? = null,
    @SerializedName("rejection_reason") val rejectionReason: String? = null,
    @SerializedName("created_at") val createdAt: String = "",
    /** The request's history; null when the server sends none. */
    @SerializedName("timeline") val timeline: List<WalletTopupTimelineEntry>? = null,
    /** Whether the request accepts a reply now. */
    @SerializedName("can_reply") val canReply: Boolean = false,
    /** Whether the customer may remove the request from the list. */
    @SerializedName("can_hide") val canHide: Boolean = false
)
