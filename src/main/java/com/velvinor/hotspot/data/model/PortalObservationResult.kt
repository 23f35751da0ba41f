/*
 * Reports whether a submitted portal observation was accepted and which alerts it raised, with
 * fields mapped from snake_case JSON keys.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class PortalObservationResult(
    @SerializedName("observation_id") val observationId: String,
    val accepted: Boolean,
    @SerializedName("alert_events_created") val alertEventsCreated: Int = 0,
    val alerts: List<RaisedAlert> = emptyList(),
)
