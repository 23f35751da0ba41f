/*
 * Renders the body of an accounting entry's detail dialog as label/value rows separated by
 * dividers, formatting the timestamp with stamp and the balance with adminMoney. Rows go straight
 * into the caller's layout, so the caller supplies the surrounding container.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.AccEntry

@Composable
internal fun AccEntryDialogContent(e: AccEntry) {
    AccRow("التاريخ", stamp(e.createdAt))
    AccDivider()
    AccRow("الشخص", e.userName ?: "—", e.userPhone)
    // Each optional row brings its own leading divider, so dividers only ever sit between rows
    // that are present.
    e.networkName?.let { AccDivider(); AccRow("الشبكة", it) }
    AccDivider()
    AccRow("الرصيد بعد القيد", adminMoney(e.balanceAfter))
    e.referenceLabel?.let {
        AccDivider()
        // The secondary text joins the bank and depositor that are present; when both are null the
        // joined string is blank and becomes null.
        AccRow("المرجع", it, listOfNotNull(e.topupBank, e.topupDepositor?.let { d -> "المودع: $d" }).joinToString(" · ").ifBlank { null })
    }
    e.channel?.let { AccDivider(); AccRow("طريقة الصرف", it) }
    AccDivider()
    AccRow("نفّذه", e.actor ?: "النظام")
    // A blank note counts as no note.
    val note = e.note?.takeIf { it.isNotBlank() }
    if (note != null) {
        AccDivider()
        Column(Modifier.padding(vertical = 7.dp)) {
            Text("البيان", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text(note, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                 fontSize = 14.sp, lineHeight = 21.sp)
        }
    }
}
