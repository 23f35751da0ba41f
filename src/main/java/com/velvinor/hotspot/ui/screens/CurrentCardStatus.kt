package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composer

class CurrentCardStatus(
    val title: String,
    val subtitle: String,
    val caption: String,
    val footer: String,
    val hint: String,
    val expiresAt: Long?,
    val isActive: Boolean,
    val status: String,
    val detail: String,
    val usedBytes: Long,
    val totalBytes: Long,
    val remainingBytes: Long,
    val onOpenDetails: () -> Unit,
    val onRefresh: () -> Unit,
    val isEnabled: Boolean,
    val bits: Int,
    val bits1: Int,
    val bits2: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards eighteen captured fields to CurrentCardStatusCard by position. Five Strings and three
     * Long byte counts sit together, so swapping two of them still compiles. Keep the order
     * identical to the callee's.
     */
    override fun invoke(composer: Composer, changed: Int) {
        return CurrentCardStatusCard(
            this.title,
            this.subtitle,
            this.caption,
            this.footer,
            this.hint,
            this.expiresAt,
            this.isActive,
            this.status,
            this.detail,
            this.usedBytes,
            this.totalBytes,
            this.remainingBytes,
            this.onOpenDetails,
            this.onRefresh,
            this.isEnabled,
            this.bits,
            this.bits1,
            this.bits2,
            composer,
            changed
        )
    }
}
