package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * One line of a wallet statement: its date, what it was, the debit or credit it made and the
 * balance after it. Amounts are taken as sent.
 */
data class WalletStatementEntry(
    @SerializedName("date") val date: String = "",
    @SerializedName("description") val description: String = "",
    @SerializedName("note") val note: String? = null,
    @SerializedName("debit") val debit: Double = 0.0,
    @SerializedName("credit") val credit: Double = 0.0,
    @SerializedName("balance_after") val balanceAfter: Double = 0.0
)
