package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Statement-of-Account response. Amounts are strings.
 */
data class PeriodStatement(
    @SerializedName("party") val party: StatementParty = StatementParty(),
    @SerializedName("from") val from: String = "",
    @SerializedName("to") val to: String = "",
    @SerializedName("opening") val opening: String = "0.00",
    @SerializedName("closing") val closing: String = "0.00",
    @SerializedName("opening_debt") val openingDebt: String = "0.00",
    @SerializedName("closing_debt") val closingDebt: String = "0.00",
    @SerializedName("total_drawn") val totalDrawn: String = "0.00",
    @SerializedName("total_in") val totalIn: String = "0.00",
    @SerializedName("total_out") val totalOut: String = "0.00",
    @SerializedName("count") val count: Int = 0,
    @SerializedName("truncated") val truncated: Boolean = false,
    @SerializedName("entries") val entries: List<AccountEntry> = emptyList()
)
