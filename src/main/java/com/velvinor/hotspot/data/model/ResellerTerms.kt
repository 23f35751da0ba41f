package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** شروط الموزّع. */
data class ResellerTerms(
    @SerializedName("platform_percent")              val platformPercent: Double = 5.0,
    @SerializedName("default_margin_percent")        val defaultMarginPercent: Double = 10.0,
    @SerializedName("min_margin_percent")            val minMarginPercent: Double = 1.0,
    @SerializedName("max_margin_percent")            val maxMarginPercent: Double = 15.0,
    @SerializedName("subscription_platform_percent") val subscriptionPlatformPercent: Double = 10.0,
    @SerializedName("max_subscription_margin_percent") val maxSubscriptionMarginPercent: Double = 15.0
)
