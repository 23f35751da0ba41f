/*
 * Describes one ledger entry read from JSON, with its kind, amounts, balance, optional debt
 * figures and cancellation state.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class AccountEntry(
    @SerializedName("id") val id: String,
    @SerializedName("number") val number: String = "",
    @SerializedName("kind") val kind: String = "",
    @SerializedName("amount") val amount: String = "0.00",
    @SerializedName("delta") val delta: String = "0.00",
    @SerializedName("balance_after") val balanceAfter: String = "0.00",
    @SerializedName("note") val note: String? = null,
    @SerializedName("at") val at: String? = null,
    @SerializedName("item") val item: String? = null,
    @SerializedName("method") val method: String? = null,
    @SerializedName("reference") val reference: String? = null,
    @SerializedName("debt_delta") val debtDelta: String? = null,
    @SerializedName("debt_after") val debtAfter: String? = null,
    @SerializedName("cancelled") val cancelled: Boolean = false,
    @SerializedName("cancellable_until") val cancellableUntil: String? = null,
    @SerializedName("created_by") val createdBy: String? = null,
)
