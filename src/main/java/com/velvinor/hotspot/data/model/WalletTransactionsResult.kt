package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * The wallet's transaction history. A missing "transactions" key gives an empty list.
 */
data class WalletTransactionsResult(
    @SerializedName("transactions") val transactions: List<WalletTransaction> = emptyList()
)
