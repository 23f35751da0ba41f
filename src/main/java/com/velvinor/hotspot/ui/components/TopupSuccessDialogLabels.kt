package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object TopupSuccessDialogLabels {
    /**
     * Color is fixed white here, while doneLabel sets none and inherits the color around it.
     */
    internal val trackRequestLabel: @Composable RowScope.() -> Unit = {
        Text(
            "\u0645\u062a\u0627\u0628\u0639\u0629 \u062d\u0627\u0644\u0629 \u0627\u0644\u0637\u0644\u0628",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Same 15sp size as trackRequestLabel but regular weight.
     */
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(
            "\u062a\u0645",
            fontSize = 15.sp
        )
    }
}
