/*
 * Renders one row for a recent top-up: a bold title with its amount, a note with the minutes left
 * to cancel, and a cancel button. The button only writes this entry into the shared cancelling
 * state, so whoever observes that state runs the confirmation and the actual cancel. It is
 * disabled while the shared busy flag is true.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.AccountEntry

/** Card content for a recent top-up that can still be cancelled within [left] minutes. */
class ResellerDetailColumnContent(
    private val e: AccountEntry,
    private val left: Long,
    private val busy: MutableState<Boolean>,
    private val cancelling: MutableState<AccountEntry?>,
) {
    /**
     * As a ColumnScope extension, this can only be called from inside a Column's content.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A weight of 1f gives the text all the width the button leaves, so long text wraps
            // and the button stays visible.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text("${entryTitle(e, false)} ${oMoney(e.amount)} ريال", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                // The minutes in left are not recalculated here, so the text stays the same until
                // the caller passes a new value.
                Text(
                    "شحنته بالغلط؟ تقدر تلغيه خلال $left دقيقة، إذا ما صرفت منه.",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                )
            }
            // Marks this entry as the one awaiting cancel confirmation.
            TextButton(onClick = { cancelling.value = e }, enabled = !busy.value) { Text("إلغاء", color = ORed) }
        }
    }
}
