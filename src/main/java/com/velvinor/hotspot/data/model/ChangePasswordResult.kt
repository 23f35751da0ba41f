/*
 * Reports whether the password changed and whether this device was kept; each flag is false when
 * its key is absent.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class ChangePasswordResult(
    @SerializedName("password_changed") val passwordChanged: Boolean = false,
    @SerializedName("kept_this_device") val keptThisDevice: Boolean = false,
)
