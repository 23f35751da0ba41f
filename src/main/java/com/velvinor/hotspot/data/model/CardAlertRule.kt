/*
 * Describes the alert settings for one card, binding JSON keys to properties through Gson so that
 * data and time limits are kept per card.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Built in Kotlin with only cardId, both channels and both limit checks are on, source is
 * "default", the data limit is 209715200 bytes (200 × 1024 × 1024) and the time limit is 86400
 * seconds (24 hours).
 */
data class CardAlertRule(
    @SerializedName("card_id") val cardId: String,
    @SerializedName("app_alert_enabled") val appAlertEnabled: Boolean = true,
    @SerializedName("whatsapp_alert_enabled") val whatsappAlertEnabled: Boolean = true,
    @SerializedName("username") val username: String? = null,
    @SerializedName("network_id") val networkId: String? = null,
    @SerializedName("network_name") val networkName: String? = null,
    @SerializedName("source") val source: String = "default",
    @SerializedName("data_alert_enabled") val dataAlertEnabled: Boolean = true,
    @SerializedName("data_threshold_bytes") val dataThresholdBytes: String = "209715200",
    @SerializedName("time_alert_enabled") val timeAlertEnabled: Boolean = true,
    @SerializedName("time_threshold_seconds") val timeThresholdSeconds: Long = 86400
)
