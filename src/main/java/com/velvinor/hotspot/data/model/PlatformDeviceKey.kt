/*
 * Describes one device key read from JSON, with status set to "active" when the caller omits it.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class PlatformDeviceKey(
    @SerializedName("key_id") val keyId: String = "",
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("status") val status: String = "active",
    @SerializedName("last_used_at") val lastUsedAt: String? = null,
)
