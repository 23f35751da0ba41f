/*
 * Describes a wallet account by its required number, an optional display form, and transfer limits
 * that default to a freshly constructed TransferLimits.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class WalletAccount(
    @SerializedName("account_no")
    val accountNo: String,
    @SerializedName("account_no_display")
    val accountNoDisplay: String? = null,
    @SerializedName("transfers")
    val transfers: TransferLimits = TransferLimits()
)
