package com.velvinor.hotspot.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Label, icon and tint bundled as a value-compared data class.
 */
internal data class TxLook(val label: String, val icon: ImageVector, val tint: Color)
