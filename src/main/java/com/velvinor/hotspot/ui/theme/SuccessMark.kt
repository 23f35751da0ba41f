package com.velvinor.hotspot.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** A done mark: a [check] tick on a round [glow] disc, [size] across. */
@Composable
fun SuccessMark(size: Dp, check: Color, glow: Color) {
    Box(Modifier.size(size).clip(CircleShape).background(glow), contentAlignment = Alignment.Center) {
        Icon(Icons.Rounded.Check, contentDescription = null, tint = check, modifier = Modifier.size(size * 0.55f))
    }
}
