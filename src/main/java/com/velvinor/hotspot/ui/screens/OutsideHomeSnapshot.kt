/*
 * Turns an optional hotspot card summary and a network name into display strings, a progress
 * fraction and a low-data flag. The companion factory is the only way in: it parses the byte
 * counts, derives the remaining ratio from them, then formats each field through package-level
 * extension helpers, using fixed Arabic fallback text wherever a value is missing.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.model.HotspotCardSummary

internal data class OutsideHomeSnapshot(
    val remainingData: String,
    val totalData: String,
    val progress: Float,
    val percentText: String,
    val remainingTime: String,
    val networkName: String,
    val lastSync: String,
    val isLowData: Boolean,
) {
    companion object {
        fun from(card: HotspotCardSummary?, networkName: String): OutsideHomeSnapshot {
            // The byte counts arrive as strings, so a null card, a null field or unparsable text
            // all become null here.
            val remaining = card?.remainingBytes?.toDoubleOrNull()
            val total = card?.totalBytes?.toDoubleOrNull()
            // The ratio needs both counts and a positive total, so a zero total gives 0f instead
            // of dividing by zero. For example, 1.5e9 left of 3e9 gives 0.5. Remaining above
            // total, say 4e9 of 3e9, gives 1.33: progress is clamped to 1, but percentText gets
            // the unclamped value.
            val percent = if (total != null && total > 0 && remaining != null) {
                (remaining / total).toFloat()
            } else {
                0f
            }

            // Low data means at most 5% of a known total left or at most 500 MiB (524,288,000 bytes). An unknown
            // remaining is never low.
            return OutsideHomeSnapshot(
                remainingData = remaining?.formatHomeDataValue() ?: "غير محدد",
                totalData = total?.formatHomeTotalValue() ?: "غير محدد",
                progress = percent.coerceIn(0f, 1f),
                percentText = if (total != null && remaining != null) formatRemainingPercent(percent) else "--",
                remainingTime = card?.remainingTimeSeconds.formatRemainingDaysText(),
                networkName = networkName.homeNetworkDisplayName(),
                lastSync = card?.lastSyncedAt?.let(::relativeSyncText) ?: "لم تتم المزامنة",
                isLowData = remaining != null &&
                    ((total != null && total > 0 && percent <= 0.05f) || remaining <= 500.0 * 1024 * 1024),
            )
        }
    }
}
