/*
 * Draws the section header for apps that used the internet, joining the period phrase from the
 * current usage state with the number of active rows.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.velvinor.hotspot.usage.UsageRow
import com.velvinor.hotspot.usage.UsageUiState

/** عنوان قسم "استخدمت الإنترنت" مع الفترة وعدد التطبيقات. */
internal class FirewallUsedHeader(
    private val active: List<UsageRow>,
    private val usage: State<UsageUiState>,
) {
    /**
     * usage.value is read during composition, so a new period recomposes the title text.
     */
    @Composable operator fun invoke(item: LazyItemScope) =
        FirewallSectionHeader(
            "استخدمت الإنترنت ${periodWord(usage.value.period)}",
            active.size,
        )
}
