/*
 * Shows the balance as one large white bold line, passing the riyal-formatted amount through
 * countingText and falling back to an em dash.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.theme.countingText

/** رقم الرصيد الكبير بعدّاد متحرك؛ عند غياب الرصيد تظهر شرطة. */
@Composable
internal fun BalanceText(balance: Double?) {
    // A null balance reaches countingText as null, and whenever text ends up null the dash below
    // is shown.
    val text = countingText(balance?.let { riyal(it) })
    Text(
        text ?: "\u2014",
        fontSize = 34.sp,
        fontWeight = FontWeight.Black,
        color = Color.White,
    )
}
