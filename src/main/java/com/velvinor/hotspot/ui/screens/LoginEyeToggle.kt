/*
 * Draws a tappable eye glyph that toggles a shared password-visibility flag and whose color
 * follows that flag.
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

private class LoginEyeToggle(
    private val brand: Color,
    private val muted: Color,
    private val passwordVisible: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The glyph is drawn in brand while the flag is true and in muted while it is false, so
        // the color changes with each tap.
        val color = if (passwordVisible.value) brand else muted
        val visible = passwordVisible.value
        // The tap target is 34 dp with no ripple. The 6 dp padding after clickable leaves a 22 dp
        // glyph (34 − 2 × 6), the same glyph size as the create-password toggles.
        val modifier =
            Modifier.size(34.dp).clip(CircleShape).clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = remember { { passwordVisible.value = !passwordVisible.value } },
            ).padding(6.dp)
        EyeGlyph(color, visible, modifier)
    }
}
