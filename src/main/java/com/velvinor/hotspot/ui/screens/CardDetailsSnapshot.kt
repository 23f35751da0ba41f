/*
 * Turns a possibly null HotspotCardSummary into display strings for card details: byte counts
 * parsed from strings, a status label mapped from the raw status, a remaining-fraction progress
 * value, dates and the network name. Missing or unparsable byte counts fall back to one shared
 * placeholder label.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.model.HotspotCardSummary
import java.util.Locale

internal data class CardDetailsSnapshot(
    val totalData: String,
    val usedData: String,
    val remainingData: String,
    val remainingDays: String,
    val status: String,
    val progress: Float,
    val startedAt: String,
    val expiresAt: String,
    val networkName: String
) {
    companion object {
        fun from(card: HotspotCardSummary?, networkName: String): CardDetailsSnapshot {
            val totalBytes = card?.totalBytes?.toDoubleOrNull()
            val remainingBytes = card?.remainingBytes?.toDoubleOrNull()
            // Used bytes come from the card if parsable, otherwise total minus remaining floored
            // at zero: total 1000, remaining 300 gives 700, while remaining 1200 gives 0. With
            // either input missing it stays null.
            val usedBytes = card?.usedBytes?.toDoubleOrNull()
                ?: if (totalBytes != null && remainingBytes != null) {
                    (totalBytes - remainingBytes).coerceAtLeast(0.0)
                } else {
                    null
                }

            // Trimming and Locale.US lowercasing make matching ignore case and device locale; a
            // blank or null status shows as active, unrecognised values pass through raw and
            // untrimmed, and unknown splits on whether lastSyncedAt is blank.
            val status = when (card?.status?.trim()?.lowercase(Locale.US)) {
                "active", "enabled", "online" -> "نشط"
                "expired", "finished", "disabled" -> "منتهي"
                "unknown" -> if (card?.lastSyncedAt.isNullOrBlank()) "جاري التحقق" else "لم يتم التأكيد"
                "", null -> "نشط"
                else -> card?.status ?: "نشط"
            }

            val total = totalBytes?.formatHomeTotalValue() ?: "غير محدد"
            val used = usedBytes?.formatHomeDataValue() ?: "غير محدد"
            val remaining = remainingBytes?.formatHomeDataValue() ?: "غير محدد"
            val days = card?.remainingTimeSeconds.formatRemainingDaysText()
            // Progress is the fraction remaining, not used: 250 of 1000 gives 0.25, clamped to
            // 0..1, and 0 when total is missing or zero.
            val progress = if (totalBytes != null && totalBytes > 0.0 && remainingBytes != null) {
                (remainingBytes / totalBytes).toFloat().coerceIn(0f, 1f)
            } else {
                0f
            }

            return CardDetailsSnapshot(
                totalData = total,
                usedData = used,
                remainingData = remaining,
                remainingDays = days,
                status = status,
                progress = progress,
                startedAt = card?.startedAt.formatCardDate("غير محدد"),
                expiresAt = card?.expiresAt.formatCardDate("غير محدد"),
                networkName = networkName.homeNetworkDisplayName()
            )
        }
    }
}
