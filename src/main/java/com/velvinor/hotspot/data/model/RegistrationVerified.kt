/*
 * Gson model of a registration verification reply, carrying a token and its expiresIn value.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class RegistrationVerified(
    @SerializedName("verified") val verified: Boolean,
    @SerializedName("registration_token") val registrationToken: String,
    @SerializedName("expires_in") val expiresIn: Long,
)
