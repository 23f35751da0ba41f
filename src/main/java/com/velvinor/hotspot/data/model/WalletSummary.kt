package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * The signed-in user's wallet as GET /wallet sends it under "wallet". The balance stays the
 * unparsed text the server formats (e.g. "12500.00"). Every field has a default, so
 * `WalletSummary()` is an empty wallet and Gson keeps the defaults for missing keys.
 */
data class WalletSummary(
    @SerializedName("id") val id: String = "",
    @SerializedName("account_no") val accountNo: String = "",
    @SerializedName("balance") val balance: String = "0.00",
    @SerializedName("currency") val currency: String = "YER",
    @SerializedName("status") val status: String = "active",
    @SerializedName("updated_at") val updatedAt: String? = null
)
