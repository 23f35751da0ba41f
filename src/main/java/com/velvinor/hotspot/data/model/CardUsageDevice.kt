/*
 * Holds one device's traffic on a card. The user id, name, phone and total bytes stay null when
 * the response omits them.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class CardUsageDevice(
    @SerializedName("device") val device: String = "",
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("total_bytes") val totalBytes: String? = null
)
