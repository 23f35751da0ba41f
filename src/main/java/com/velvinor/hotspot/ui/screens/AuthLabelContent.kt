/*
 * Holds a fixed set of label arguments and, when composed, hands them unchanged to AuthLabel, so
 * the label can be passed wherever a composable lambda is expected.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class AuthLabelContent(
    val text: String,
    val textColor: Color,
    val iconColor: Color,
    val borderColor: Color,
    val backgroundColor: Color,
    val highlightColor: Color,
    val alpha: Float,
    val modifier: Modifier,
    val maxLines: Int,
    val defaults: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments are passed by position in declaration order, and every field is read-only, so
        // changing any value needs a new instance.
        AuthLabel(
            text,
            textColor,
            iconColor,
            borderColor,
            backgroundColor,
            highlightColor,
            alpha,
            modifier,
            maxLines,
            defaults,
        )
    }
}
