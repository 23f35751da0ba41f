package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ComposableSingletonsTopupSuccessDialogKt {
    /**
     * Color is fixed white here, while lambda_2 sets none and inherits the color around it.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            "\u0645\u062a\u0627\u0628\u0639\u0629 \u062d\u0627\u0644\u0629 \u0627\u0644\u0637\u0644\u0628",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Same 15sp size as lambda_1 but regular weight.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            "\u062a\u0645",
            fontSize = 15.sp
        )
    }
}
