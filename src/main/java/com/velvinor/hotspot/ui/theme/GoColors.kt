package com.velvinor.hotspot.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fixed colours of the confirmation cues ("go" = done, confirmed). Like the other literal
 * greens of the app they do not follow the light or dark scheme.
 */

/** Success green: the tick of a confirmation. */
val GoGreen = Color(0xFF1FA35C)

/** Deep navy: the title of a confirmation, the same depth as the light theme's text. */
val GoNavy = Color(0xFF14204A)
