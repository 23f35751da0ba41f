package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Outcome of raising an alert: whether it was raised, an optional reason,
 * and the server-provided copy (`title` / `body`).
 */
data class RaisedAlertResult(
    @SerializedName("raised") val raised: Boolean = false,
    @SerializedName("reason") val reason: String? = null,
    @SerializedName("alert_event_id") val alertEventId: String? = null,
    @SerializedName("queued_count") val queuedCount: Int = 0,
    @SerializedName("title") val title: String? = null,
    @SerializedName("body") val body: String? = null,
)
