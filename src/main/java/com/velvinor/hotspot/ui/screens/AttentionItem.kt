/*
 * Holds one item's count, label, hint and tone colour, plus an optional target tab.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.ui.graphics.Color
import com.velvinor.hotspot.ui.PlatformAdminTab

/**
 * tab is nullable, so an item may have no PlatformAdminTab.
 */
internal data class AttentionItem(
    val count: Int,
    val label: String,
    val hint: String,
    val tone: Color,
    val tab: PlatformAdminTab?,
)
