package com.velvinor.hotspot.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/** إجراء في رأس لوحة الأدمن. */
data class AdminHeaderAction(val icon: ImageVector, val label: String, val onClick: () -> Unit)
