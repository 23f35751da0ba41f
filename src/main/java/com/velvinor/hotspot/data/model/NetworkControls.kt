/*
 * Holds a network's control settings, mapped from snake_case JSON keys.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Defaults keep sales and subscriptions unpaused, broadband on and auth as user_manager; note and
 * updatedAt may be null.
 */
data class NetworkControls(
    @SerializedName("card_sales_paused") val cardSalesPaused: Boolean = false,
    @SerializedName("subscriptions_paused") val subscriptionsPaused: Boolean = false,
    @SerializedName("broadband_enabled") val broadbandEnabled: Boolean = true,
    @SerializedName("auth_system") val authSystem: String = "user_manager",
    @SerializedName("note") val note: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)
