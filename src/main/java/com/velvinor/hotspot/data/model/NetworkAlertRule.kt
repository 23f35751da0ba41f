/*
 * Holds one network's alert settings as Gson reads them; configured defaults to false and every
 * alert kind to enabled.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Default limits are 200 × 1024 × 1024 = 209715200 bytes, kept as text, and 24 × 60 × 60 = 86400
 * seconds, one day.
 */
data class NetworkAlertRule(
    @SerializedName("network_id") val networkId: String,
    @SerializedName("network_name") val networkName: String,
    @SerializedName("configured") val configured: Boolean = false,
    @SerializedName("app_alert_enabled") val appAlertEnabled: Boolean = true,
    @SerializedName("whatsapp_alert_enabled") val whatsappAlertEnabled: Boolean = true,
    @SerializedName("data_alert_enabled") val dataAlertEnabled: Boolean = true,
    @SerializedName("data_threshold_bytes") val dataThresholdBytes: String = "209715200",
    @SerializedName("time_alert_enabled") val timeAlertEnabled: Boolean = true,
    @SerializedName("time_threshold_seconds") val timeThresholdSeconds: Long = 24L * 60L * 60L
)
