/*
 * Wraps the SessionItem list read from the JSON sessions key.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class SessionsResult(
    @SerializedName("sessions") val sessions: List<SessionItem> = emptyList()
)
