/*
 * Shows the whole-device scope option, marked selected only when no card username is selected, so
 * selected is null.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.runtime.Composable

internal class UsageScopePickerAll(
    private val selected: String?,
) {
    @Composable
    operator fun invoke() {
        UsageScopeOption(
            label = "الجهاز كاملاً",
            subtitle = "كل ما مرّ على هذا الجوال عبر Wi-Fi",
            selected = selected == null,
        )
    }
}
