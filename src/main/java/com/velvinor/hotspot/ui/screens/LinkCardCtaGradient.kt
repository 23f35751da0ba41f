package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composer

/**
 * Wraps a GradientCtaCard call with its captured arguments. The Composer and changed come from the
 * caller on each invocation, not at construction.
 */
class LinkCardCtaGradient(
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
        return GradientCtaCard(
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
