/*
 * Holds usage-alert settings for one account as read from JSON; the card id and the PPPoE account
 * id are both nullable, and the timestamps stay raw strings.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * The data threshold is a byte count kept as a String, while the time threshold is a Long of
 * seconds; accountType defaults to hotspot and channels to push and whatsapp.
 */
data class AlertPreferences(
    @SerializedName("id")
    val id: String,
    @SerializedName("card_id")
    val cardId: String? = null,
    @SerializedName("pppoe_account_id")
    val pppoeAccountId: String? = null,
    @SerializedName("account_type")
    val accountType: String = "hotspot",
    @SerializedName("data_alert_enabled")
    val dataAlertEnabled: Boolean,
    @SerializedName("data_threshold_bytes")
    val dataThresholdBytes: String,
    @SerializedName("time_alert_enabled")
    val timeAlertEnabled: Boolean,
    @SerializedName("time_threshold_seconds")
    val timeThresholdSeconds: Long,
    @SerializedName("channels")
    val channels: List<String> = listOf("push", "whatsapp"),
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("updated_at")
    val updatedAt: String? = null,
)
