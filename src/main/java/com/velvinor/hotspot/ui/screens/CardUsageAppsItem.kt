/*
 * Renders the applications section heading in a lazy list item by passing its title and the text
 * colour to the shared CardUsageSection.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** "Applications" section. */
internal class CardUsageAppsItem(
    private val text: Color,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        CardUsageSection(
            "التطبيقات", text
        );
    }
}
