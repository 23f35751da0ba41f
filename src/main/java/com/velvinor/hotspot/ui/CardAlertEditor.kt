/*
 * Form state for one card's alert editor: thresholds as text, alert channels, saving flag.
 */
package com.velvinor.hotspot.ui

data class CardAlertEditor(
    val cardId: String,
    val accountType: String,
    val username: String,
    val networkName: String,
    val dataMb: String,
    val timeHours: String,
    val appAlerts: Boolean = true,
    val whatsappAlerts: Boolean = true,
    val saving: Boolean = false,
)
