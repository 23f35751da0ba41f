/*
 * Carries a link outcome: a linked flag, a required current account summary and optional alert
 * preferences.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class PppoeLinkResult(
    @SerializedName("linked") val linked: Boolean,
    @SerializedName("current_account") val currentAccount: PppoeAccountSummary,
    @SerializedName("alert_preferences") val alertPreferences: AlertPreferences? = null
)
