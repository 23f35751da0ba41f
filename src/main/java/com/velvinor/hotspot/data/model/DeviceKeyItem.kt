/*
 * Describes one device key as read from JSON.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-argument constructor exists, and Gson keeps these
 * defaults, such as status "active", for keys absent from the JSON.
 */
data class DeviceKeyItem(
    @SerializedName("key_id") val keyId: String = "",
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("status") val status: String = "active",
    @SerializedName("active_after") val activeAfter: String? = null,
    @SerializedName("last_used_at") val lastUsedAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
