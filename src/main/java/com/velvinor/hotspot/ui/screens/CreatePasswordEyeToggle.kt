/*
 * Draws a tappable eye glyph in the muted color that toggles the shared password-visibility flag
 * on each tap.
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

internal class CreatePasswordEyeToggle(
    private val muted: Color,
    private val passwordVisible: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val color = muted
        val visible = passwordVisible.value
        // The onClick lambda is remembered without keys, so the one built on first composition is
        // kept and flips passwordVisible through the instance composed first.
        val modifier =
            Modifier.size(30.dp).clip(CircleShape).clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = remember { { passwordVisible.value = !passwordVisible.value } },
            ).padding(4.dp)
        // visible is read from state above, so each flip recomposes this call. The glyph gets 22
        // dp inside the 30 dp tap target.
        EyeGlyph(color, visible, modifier)
    }
}
