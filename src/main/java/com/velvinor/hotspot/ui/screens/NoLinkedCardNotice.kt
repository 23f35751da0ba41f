/*
 * Stores the arguments for one InfoTextCard call so the card can be passed around as a composable
 * (Composer, Int) function.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composer

class NoLinkedCardNotice(
    val title: String,
    val subtitle: String,
    val caption: String,
    val footer: String,
    val isEnabled: Boolean,
    val primaryColor: Long,
    val secondaryColor: Long,
    val accentColor: Long,
    val bits: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Fields are forwarded by position, with composer and changed appended last. Four Strings and
     * three Long colors sit side by side, so a swap still compiles.
     */
    override fun invoke(composer: Composer, changed: Int) {
        return InfoTextCard(
            this.title,
            this.subtitle,
            this.caption,
            this.footer,
            this.isEnabled,
            this.primaryColor,
            this.secondaryColor,
            this.accentColor,
            this.bits,
            composer,
            changed
        )
    }
}
