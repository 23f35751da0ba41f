package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Result of identifying a card. `reason` is set when the card could not be
 * identified.
 */
data class IdentifyCardResult(
    @SerializedName("identified") val identified: Boolean = false,
    @SerializedName("reason") val reason: String? = null,
    @SerializedName("network_id") val networkId: String? = null,
    @SerializedName("network_name") val networkName: String? = null,
    @SerializedName("password") val password: String? = null,
)
