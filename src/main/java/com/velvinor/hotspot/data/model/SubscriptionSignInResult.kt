package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** نتيجة تسجيل دخول المشترك: حساب PPPoE + الباقات. */
data class SubscriptionSignInResult(
    @SerializedName("network") val network: SubscriptionNetworkRef,
    @SerializedName("username") val username: String,
    @SerializedName("account") val account: PppoeAccountSummary? = null,   // حساب PPPoE
    @SerializedName("packages") val packages: List<SubscriptionPackage> = emptyList(),
    // حالة إشعارات المشترك
    @SerializedName("alert_preferences") val alertPreferences: AlertPreferences? = null,
    @SerializedName("alert_setup_needed") val alertSetupNeeded: Boolean = false,
)
