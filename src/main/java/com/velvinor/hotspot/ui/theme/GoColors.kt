package com.velvinor.hotspot.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

// Colours of the confirmation cues ("go" = done, confirmed).

/** Success green: the tick of a confirmation. Like the app's other literal greens it is fixed. */
val GoGreen = Color(0xFF1FA35C)

/** The title of a confirmation: the scheme's text colour, deep navy on the light scheme. */
val GoNavy: Color
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurface
