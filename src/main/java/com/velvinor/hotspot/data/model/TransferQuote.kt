package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** Transfer quote — amount/fee/total + recipient. */
data class TransferQuote(
    @SerializedName("quote_id") val quoteId: String,
    @SerializedName("expires_in") val expiresIn: Int = 180,
    @SerializedName("recipient_name") val recipientName: String? = null,
    @SerializedName("recipient_account_no") val recipientAccountNo: String,
    @SerializedName("recipient_account_no_display") val recipientAccountNoDisplay: String? = null,
    @SerializedName("recipient_network_name") val recipientNetworkName: String? = null,
    @SerializedName("amount") val amount: Double,
    @SerializedName("fee") val fee: Double = 0.0,
    @SerializedName("total") val total: Double,
    @SerializedName("amount_words") val amountWords: String? = null,
    @SerializedName("balance_after") val balanceAfter: Double? = null,
    @SerializedName("note") val note: String? = null
)
