/*
 * Groups an icon, a title and a body text into one value.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

private data class GuideStep(
    val icon: ImageVector,
    val title: String,
    val body: String,
)
