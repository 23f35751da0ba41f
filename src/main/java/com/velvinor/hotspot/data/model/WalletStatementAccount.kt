/*
 * Identifies the account on a statement; name and display number may be null, and currency
 * defaults to "YER".
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class WalletStatementAccount(
    @SerializedName("name") val name: String? = null,
    @SerializedName("account_no") val accountNo: String,
    @SerializedName("account_no_display") val accountNoDisplay: String? = null,
    @SerializedName("currency") val currency: String = "YER"
)
