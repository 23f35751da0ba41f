/*
 * Draws content scaled around its centre while it is pressed, with a Material ripple delegated
 * alongside. On attach, one coroutine turns press, release and cancel interactions into animations
 * of a shared Animatable. A second coroutine watches that value to request redraws, and draw reads
 * it. With reduced set, neither coroutine starts, so the scale stays at 1 and only the ripple
 * shows.
 */
package com.velvinor.hotspot.ui.theme

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.launch

internal class PressScaleNode(
    private val source: InteractionSource,
    rippleFactory: IndicationNodeFactory,
    private val reduced: Boolean,
) : DelegatingNode(), DrawModifierNode {

    private val scale = Animatable(1f)

    // The ripple runs as a delegated node alongside the scale.
    init {
        delegate(rippleFactory.create(source))
    }

    override fun onAttach() {
        if (reduced) return
        // Each interaction launches its own child coroutine so collection keeps going, and a new
        // animateTo cancels the running one, so a release interrupts an unfinished press.
        coroutineScope.launch {
            source.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> launch {
                        scale.animateTo(0.93f, tween(Motion.FAST, easing = Motion.EaseOut))
                    }
                    is PressInteraction.Release, is PressInteraction.Cancel -> launch {
                        // If the press animation has barely started, dip to
                        // 0.93 first so a quick tap is still visible.
                        if (scale.value > 0.95f) {
                            // For example, a release at 0.97 first tweens to 0.93 over 70 ms and
                            // then springs back, while a release at 0.94 springs straight back.
                            scale.animateTo(0.93f, tween(70, easing = Motion.EaseOut))
                        }
                        scale.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 500f))
                    }
                }
            }
        }
        coroutineScope.launch {
            // Requests a redraw on each new scale value, so every animation frame is drawn.
            snapshotFlow { scale.value }
                .collect { invalidateDraw() }
        }
    }

    override fun ContentDrawScope.draw() {
        val value = scale.value
        // At exactly 1, content draws untransformed and skips the canvas save and restore.
        if (value == 1f) {
            drawContent()
        } else {
            // Scale the content around its centre.
            val previousSize = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.scale(value, value, center)
                drawContent()
            } finally {
                // Restore canvas and size even if drawing throws.
                drawContext.canvas.restore()
                drawContext.size = previousSize
            }
        }
    }
}
