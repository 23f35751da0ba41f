package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composer

/**
 * Captures the same fields as LinkCardCtaGradient but renders GradientCtaCardFallback. Keep both
 * argument lists in step with their callees.
 */
class LinkCardCtaFlat(
    val items: List<UsageLevel>,
    val isExpanded: Boolean,
    val label: String,
    val primaryColor: Long,
    val secondaryColor: Long,
    val accentColor: Long,
    val onClick: () -> Unit,
    val onSelect: (UsageLevel) -> Unit,
    val bits: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        return GradientCtaCardFallback(
            this.items,
            this.isExpanded,
            this.label,
            this.primaryColor,
            this.secondaryColor,
            this.accentColor,
            this.onClick,
            this.onSelect,
            this.bits,
            composer,
            changed
        )
    }
}
