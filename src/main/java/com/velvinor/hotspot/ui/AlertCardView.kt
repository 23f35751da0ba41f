package com.velvinor.hotspot.ui

/**
 * One card shown in the alerts section: its usage figures as reported and the
 * alert thresholds configured for it.
 */
data class AlertCardView(
    val cardId: String,
    val username: String,
    val networkName: String,
    val usedBytes: String?,
    val remainingBytes: String?,
    val totalBytes: String?,
    val remainingSeconds: Long?,
    val active: Boolean,
    // The card's alert thresholds.
    val dataThresholdBytes: Long,
    val timeThresholdSeconds: Long,
    // Whether thresholds have been chosen for this card.
    val thresholdsChosen: Boolean,
    // How many users currently hold the card.
    val holders: Int = 0,
)
