package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * One wallet-to-wallet transfer, as the receipt and the admin list show it. Amounts are numbers;
 * status is "reversed" once an admin has reversed the transfer, with the reason in
 * [reverseReason]. The parties' names and accounts may be absent.
 */
data class WalletTransferInfo(
    @SerializedName("id") val id: String = "",
    @SerializedName("transfer_no") val transferNo: String = "",
    @SerializedName("status") val status: String? = null,
    @SerializedName("amount") val amount: Double = 0.0,
    @SerializedName("fee") val fee: Double = 0.0,
    /** The amount spelled in words, when the server sends it. */
    @SerializedName("amount_words") val amountWords: String? = null,
    @SerializedName("from_account_no") val fromAccountNo: String? = null,
    @SerializedName("from_name") val fromName: String? = null,
    @SerializedName("to_account_no") val toAccountNo: String? = null,
    @SerializedName("to_name") val toName: String? = null,
    @SerializedName("to_network_name") val toNetworkName: String? = null,
    @SerializedName("note") val note: String? = null,
    @SerializedName("reverse_reason") val reverseReason: String? = null,
    @SerializedName("created_at") val createdAt: String = ""
)
