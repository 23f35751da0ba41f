/*
 * Wraps the WalletSummary read from the "wallet" key, with no default.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class WalletBalanceResult(
    @SerializedName("wallet")
    val wallet: WalletSummary
)
