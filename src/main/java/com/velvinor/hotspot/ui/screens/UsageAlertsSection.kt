/*
 * Captures the arguments for one Section call, including a nested composable content lambda, so
 * the section can be handed around as a (Composer, Int) function.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composer

class UsageAlertsSection(
    val title: String,
    val subtitle: String,
    val caption: String,
    val content: (Composer, Int) -> Unit,
    val primaryColor: Long,
    val secondaryColor: Long,
    val accentColor: Long,
    val isEnabled: Boolean,
    val onClick: () -> Unit,
    val bits: Int,
    val bits1: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Fields reach Section by position, with bits and bits1 before composer and changed. The three
     * Long colors are interchangeable by type.
     */
    override fun invoke(composer: Composer, changed: Int) {
        return Section(
            this.title,
            this.subtitle,
            this.caption,
            this.content,
            this.primaryColor,
            this.secondaryColor,
            this.accentColor,
            this.isEnabled,
            this.onClick,
            this.bits,
            this.bits1,
            composer,
            changed
        )
    }
}
