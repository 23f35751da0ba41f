package com.velvinor.hotspot.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** An icon action for a top bar. */
data class TopBarAction(val icon: ImageVector, val description: String, val onClick: () -> Unit)
