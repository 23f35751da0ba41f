/*
 * Holds optional payout bank details mapped from snake_case JSON keys.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class PayoutAccount(
    @SerializedName("bank_name")
    val bankName: String? = null,
    @SerializedName("account_number")
    val accountNumber: String? = null,
    @SerializedName("account_name")
    val accountName: String? = null,
    @SerializedName("updated_at")
    val updatedAt: String? = null
) {
    /**
     * Depends only on accountNumber: null, empty or whitespace-only makes it false.
     */
    val isSet: Boolean get() = !accountNumber.isNullOrBlank()
}
