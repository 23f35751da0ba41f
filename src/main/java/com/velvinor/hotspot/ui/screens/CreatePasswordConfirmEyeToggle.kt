/*
 * Draws a tappable eye glyph, always in the muted color, that flips a shared
 * confirmation-visibility flag on each tap.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class CreatePasswordConfirmEyeToggle(
    private val muted: Color,
    private val confirmationVisible: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val color = muted
        // Reading the state here subscribes this composable to it, so each flip recomposes the
        // glyph with the new flag.
        val visible = confirmationVisible.value
        // Taps cover the full 30 dp circle with no ripple drawn. The padding applied after
        // clickable leaves 22 dp for the glyph (30 − 2 × 4).
        val modifier =
            Modifier.size(30.dp).clip(CircleShape).clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = remember { { confirmationVisible.value = !confirmationVisible.value } },
            ).padding(4.dp)
        EyeGlyph(color, visible, modifier)
    }
}
