/*
 * Captures three lists, a width, height and AdminColors so drawAdminCommandCenter can run as a
 * DrawScope function.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.ui.graphics.drawscope.DrawScope

private class AdminCommandCenterDrawing(
    private val first: List<*>,
    private val second: List<*>,
    private val third: List<*>,
    private val width: Float,
    private val height: Float,
    private val colors: AdminColors,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        // The draw-time scope goes last; the captured values are forwarded unchanged on each call.
        drawAdminCommandCenter(
            first,
            second,
            third,
            width,
            height,
            colors,
            scope,
        )
    }
}
