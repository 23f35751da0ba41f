/*
 * Models a statement for one account and period, with opening balance, debit and credit totals,
 * closing balance and the list of entries.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * The totals are stored as received and are never recomputed from entries here; account and period
 * have no defaults, so both must be supplied.
 */
data class WalletStatement(
    @SerializedName("account") val account: WalletStatementAccount,
    @SerializedName("period") val period: WalletStatementPeriod,
    @SerializedName("opening_balance") val openingBalance: Double = 0.0,
    @SerializedName("total_debit") val totalDebit: Double = 0.0,
    @SerializedName("total_credit") val totalCredit: Double = 0.0,
    @SerializedName("closing_balance") val closingBalance: Double = 0.0,
    @SerializedName("entries") val entries: List<WalletStatementEntry> = emptyList(),
    @SerializedName("truncated") val truncated: Boolean = false,
    @SerializedName("generated_at") val generatedAt: String? = null
)
