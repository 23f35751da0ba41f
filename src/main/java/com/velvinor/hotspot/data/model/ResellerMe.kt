/*
 * Gson fills this reseller profile from JSON. Every field has a default, so a key the JSON leaves
 * out keeps it, e.g. a balance of "0.00".
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class ResellerMe(
    @SerializedName("is_reseller") val isReseller: Boolean = false,
    @SerializedName("wallet_balance") val walletBalance: String = "0.00",
    @SerializedName("currency") val currency: String = "YER",
    @SerializedName("accounts") val accounts: List<ResellerItem> = emptyList(),
)
