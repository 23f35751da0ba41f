/*
 * Builds the smaller cards-screen view of a possibly null HotspotCardSummary, with the same status
 * mapping, placeholder fallbacks and remaining-fraction progress as CardDetailsSnapshot, but
 * without used bytes, dates or network name.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.model.HotspotCardSummary
import java.util.Locale

internal data class CardsScreenSnapshot(
    val totalData: String,
    val remainingData: String,
    val remainingDays: String,
    val status: String,
    val progress: Float
) {
    companion object {
        fun from(card: HotspotCardSummary?): CardsScreenSnapshot {
            val total = card?.totalBytes?.toDoubleOrNull()
            val remaining = card?.remainingBytes?.toDoubleOrNull()
            // Keys are compared after trim and Locale.US lowercasing; blank or null shows as
            // active, and unrecognised statuses pass through raw.
            val status = when (card?.status?.trim()?.lowercase(Locale.US)) {
                "active", "enabled", "online" -> "نشط"
                "expired", "finished", "disabled" -> "منتهي"
                "unknown" -> if (card?.lastSyncedAt.isNullOrBlank()) "جاري التحقق" else "لم يتم التأكيد"
                "", null -> "نشط"
                else -> card?.status ?: "نشط"
            }

            return CardsScreenSnapshot(
                totalData = total?.formatHomeTotalValue() ?: "غير محدد",
                remainingData = remaining?.formatHomeDataValue() ?: "غير محدد",
                remainingDays = card?.remainingTimeSeconds.formatRemainingDaysText(),
                status = status,
                progress = if (total != null && total > 0.0 && remaining != null) {
                    (remaining / total).toFloat().coerceIn(0f, 1f)
                } else {
                    0f
                }
            )
        }
    }
}
