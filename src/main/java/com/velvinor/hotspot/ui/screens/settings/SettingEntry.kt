package com.velvinor.hotspot.ui.screens.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A single navigable row on the Settings overview. [value] is an optional short
 * summary of the current state; [keywords] are extra search terms.
 */
internal class SettingEntry(
    val icon: ImageVector,
    val tint: Color,
    val title: String,
    val subtitle: String?,
    val keywords: String,
    val value: String? = null,
    val onClick: () -> Unit,
)
