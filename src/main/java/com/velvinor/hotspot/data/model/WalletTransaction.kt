package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * One row of the wallet's transaction history (GET /wallet/transactions): money in ("credit") or
 * out ("debit"), its kind ("topup", "transfer_in", "transfer_out", "transfer_fee", ...), and the
 * amount and balance after it as the unparsed text the server formats.
 */
data class WalletTransaction(
    @SerializedName("id") val id: String = "",
    @SerializedName("direction") val direction: String = "credit",
    @SerializedName("type") val type: String = "",
    @SerializedName("amount") val amount: String = "0.00",
    @SerializedName("balance_after") val balanceAfter: String = "0.00",
    @SerializedName("note") val note: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
