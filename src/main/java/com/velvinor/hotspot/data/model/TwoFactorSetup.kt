/*
 * Pairs a secret string with its otpauth URL, both required JSON fields.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class TwoFactorSetup(
    @SerializedName("secret") val secret: String,
    @SerializedName("otpauth_url") val otpauthUrl: String
)
