/*
 * Summarises a card for display by preferring live portal readings over the stored card snapshot.
 * Missing values fall back to Arabic placeholder text, and isReady reports whether anything was
 * read at all.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.model.HotspotCardSummary
import com.velvinor.hotspot.monitor.PortalDiagnostics

internal data class PackageLinkedSummary(
    val username: String,
    val data: String,
    val duration: String,
    val isReady: Boolean,
) {
    companion object {
        fun from(card: HotspotCardSummary?, live: PortalDiagnostics? = null): PackageLinkedSummary {
            // Data counts only when it is positive, so a live zero falls back to the snapshot.
            val liveData = live?.dataRemainingBytes?.toDouble()?.takeIf { it > 0.0 }
            val snapshotData = card?.remainingBytes?.toDoubleOrNull()?.takeIf { it > 0.0 }
            val data = (liveData ?: snapshotData)?.let { it.formatHomeDataValue() } ?: "قيد القراءة"
            // Duration has no positive check, so a live zero seconds still wins over the card.
            val duration = live?.timeRemainingSeconds ?: card?.remainingTimeSeconds
            return PackageLinkedSummary(
                username = card?.username?.let(::maskCardUsername) ?: "الكرت الجديد",
                data = data,
                duration = duration?.let { it.formatRemainingDaysText() } ?: "قيد القراءة",
                isReady = liveData != null || snapshotData != null || duration != null,
            )
        }
    }
}
