package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

// Financial statements
data class AccStatement(
    @SerializedName("user") val user: AccStatementUser,
    @SerializedName("opening_balance") val openingBalance: String = "0",
    @SerializedName("total_credit") val totalCredit: String = "0",
    @SerializedName("total_debit") val totalDebit: String = "0",
    @SerializedName("closing_balance") val closingBalance: String = "0",
    @SerializedName("entries") val entries: List<AccEntry> = emptyList()
)
