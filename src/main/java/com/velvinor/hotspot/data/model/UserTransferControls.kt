/*
 * Holds one user's transfer settings, mapped from snake_case JSON keys; only userId has no
 * default, and transfers start unblocked.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class UserTransferControls(
    @SerializedName("user_id") val userId: String,
    @SerializedName("account_no") val accountNo: String? = null,
    @SerializedName("transfer_daily_limit") val transferDailyLimit: Double? = null,
    @SerializedName("transfers_blocked") val transfersBlocked: Boolean = false
)
