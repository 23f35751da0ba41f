/*
 * Gson-mapped response reporting whether a password reset took place.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class PasswordResetResult(
    @SerializedName("password_reset") val passwordReset: Boolean
)
