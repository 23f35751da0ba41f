package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * One operation in the customer's operations list. Status is "success", "pending" or a failure;
 * direction "credit" means money added, anything else money taken. The amount stays the text the
 * server formats. The can* flags say which actions the card offers.
 */
data class OperationSummary(
    @SerializedName("id") val id: String = "",
    @SerializedName("kind") val kind: String = "",
    @SerializedName("status") val status: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("reference") val reference: String = "",
    @SerializedName("subscriber_name") val subscriberName: String? = null,
    @SerializedName("subscriber_phone") val subscriberPhone: String? = null,
    @SerializedName("network_name") val networkName: String? = null,
    @SerializedName("direction") val direction: String = "",
    @SerializedName("amount") val amount: String = "0.00",
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("can_view_cards") val canViewCards: Boolean = false,
    @SerializedName("can_print_receipt") val canPrintReceipt: Boolean = false
)
