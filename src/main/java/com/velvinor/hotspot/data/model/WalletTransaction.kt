package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** One row of the wallet's transaction history (GET /wallet/transactions). */
data class WalletTransaction(
    @SerializedName("id") val id: String = ""
)
