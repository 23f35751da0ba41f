/*
 * Carries a mode and a list of device keys, which fall back to "observe" and an empty list when
 * their keys are absent.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class DeviceKeysResult(
    @SerializedName("mode") val mode: String = "observe",
    @SerializedName("keys") val keys: List<DeviceKeyItem> = emptyList(),
)
