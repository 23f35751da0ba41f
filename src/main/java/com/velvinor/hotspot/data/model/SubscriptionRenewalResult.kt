/*
 * Holds a renewal response read by Gson: the renewed flag, package name, charged, discount and
 * balance amounts, and an optional PPPoE account summary.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Charged, discount and balance stay strings, so Gson reads them without numeric parsing.
 */
data class SubscriptionRenewalResult(
    @SerializedName("renewed") val renewed: Boolean = false,
    @SerializedName("package_name") val packageName: String? = null,
    @SerializedName("charged") val charged: String? = null,
    @SerializedName("discount") val discount: String? = null,
    @SerializedName("balance_after") val balanceAfter: String? = null,
    @SerializedName("account") val account: PppoeAccountSummary? = null,
)
