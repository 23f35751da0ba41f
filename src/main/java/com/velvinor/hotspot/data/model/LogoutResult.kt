/*
 * Wraps the JSON logged_out flag as the single Boolean property loggedOut.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class LogoutResult(
    @SerializedName("logged_out") val loggedOut: Boolean,
)
