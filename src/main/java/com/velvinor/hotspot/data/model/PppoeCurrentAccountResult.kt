/*
 * Wraps an optional current PPPoE account summary read from the current_account key.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class PppoeCurrentAccountResult(
    @SerializedName("current_account") val currentAccount: PppoeAccountSummary? = null
)
