package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

// Account statement: balances, totals and ledger entries.
data class AccountStatement(
    @SerializedName("state")       val state: String = "zero",
    @SerializedName("balance")     val balance: String = "0.00",
    @SerializedName("debt")        val debt: String = "0.00",
    @SerializedName("owed")        val owed: String = "0.00",
    @SerializedName("held")        val held: String = "0.00",
    @SerializedName("enabled")     val enabled: Boolean = true,
    @SerializedName("limit")       val limit: String = "0.00",
    @SerializedName("available")   val available: String = "0.00",
    @SerializedName("total_drawn") val totalDrawn: String = "0.00",
    @SerializedName("total_in")    val totalIn: String = "0.00",
    @SerializedName("total_out")   val totalOut: String = "0.00",
    @SerializedName("total_debt_paid") val totalDebtPaid: String = "0.00",
    @SerializedName("entries")     val entries: List<AccountEntry> = emptyList(),
)
