/*
 * Draws one platform transaction as two full-width lines: a bold line with a direction word and
 * the amount, and a muted detail line whose parts are joined by " · ". Colors come from the
 * caller, so the same row can sit on different backgrounds.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.PlatformTransaction

internal class AdminLedgerRowContent(
    private val transaction: PlatformTransaction,
    private val textColor: Color,
    private val mutedColor: Color,
) : @Composable () -> Unit {
@Composable
override fun invoke() {

    // Only a direction exactly equal to "credit" gets the first word; every other value, including
    // other casings, shows the second.
    Text(
        "${if (transaction.direction == "credit") "إضافة" else "خصم"} ${transaction.amount}",
        modifier = Modifier.fillMaxWidth(),
        color = textColor,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Start,
    )
    Spacer(Modifier.height(4.dp))
    // listOfNotNull drops a missing phone or note, but a missing network name falls back to a
    // fixed label, so this line is never empty; for example, phone "0500" with no network and no
    // note gives "0500 · " followed by that label.
    Text(
        listOfNotNull(transaction.userPhone, transaction.networkName ?: "الإدارة", transaction.note).joinToString(" · "),
        modifier = Modifier.fillMaxWidth(),
        color = mutedColor,
        fontSize = 13.sp,
        textAlign = TextAlign.Start,
    )
}
}
