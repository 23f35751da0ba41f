package com.velvinor.hotspot.ui.theme

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.material3.ripple
import androidx.compose.ui.node.DelegatableNode

/**
 * Indication that wraps the default Material ripple and adds a press-scale
 * (0.93, 100 ms ease-out; spring back to 1.0 on release — see
 * [PressScaleNode]). With [reduced] set the scale drops out and only the
 * ripple remains.
 */
class PressScaleIndication(private val reduced: Boolean) : IndicationNodeFactory {

    /**
     * Created once and shared by every node this factory creates.
     */
    private val rippleFactory = ripple()

    override fun create(interactionSource: InteractionSource): DelegatableNode =
        PressScaleNode(interactionSource, rippleFactory, reduced)

    /**
     * Compose reuses nodes while factories compare equal, so equality depends only on reduced.
     */
    override fun equals(other: Any?): Boolean =
        other is PressScaleIndication && other.reduced == reduced

    override fun hashCode(): Int = reduced.hashCode()
}
