/*
 * Shows one card as a scope option, labelled with its tail, and marked selected when the selected
 * username equals this card's username.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.runtime.Composable
import com.velvinor.hotspot.usage.UsageCardChoice

internal class UsageScopePickerCard(
    private val card: UsageCardChoice,
    private val selected: String?,
) {
    @Composable
    operator fun invoke() {
        // A null or blank network name falls back to a last-used line from formatDay(toMillis).
        UsageScopeOption(
            label = "كرت ـ ${card.tail}",
            subtitle = card.networkName?.takeIf { it.isNotBlank() }
                ?: "آخر استخدام ${formatDay(card.toMillis)}",
            selected = selected == card.username,
        )
    }
}
