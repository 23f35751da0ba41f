/*
 * Shows the platform's order page from the UI state: a totals card when totals exist, a headed
 * list of orders, then the wallet ledger under its own heading. The orders and the ledger come
 * from separate fields of the state, so ledger rows still render while the order page is null.
 * Each order and each ledger entry sits in its own rounded surface. Helpers draw the row contents,
 * given the text and muted colours.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.AuthUiState

/** The platform's orders with their totals, then the wallets' entries (the platform ledger). */
@Composable
fun AdminOrders(state: AuthUiState, brand: Color, text: Color, muted: Color) {
    val page = state.platformOrders
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The totals card needs both a loaded page and its totals; if either is null, the card is
        // skipped.
        page?.totals?.let { t ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = brand.copy(alpha = 0.08f)) {
                Column(Modifier.padding(14.dp)) {
                    Text("المبيعات: ${adminMoney(t.sales)} · ${t.completedCount} طلب مكتمل", color = text, fontWeight = FontWeight.Bold)
                    Text("حصة المنصة ${adminMoney(t.platformShare)} · حصة الشبكات ${adminMoney(t.ownerShare)}", color = muted, fontSize = 13.sp)
                }
            }
        }
        Text("الطلبات", color = text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        // A null page shows only the heading. The empty note appears only once a page has loaded
        // with no orders.
        if (page != null && page.orders.isEmpty()) Text("ما فيه طلبات.", color = muted, fontSize = 13.sp)
        page?.orders?.forEach { order ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                Column(Modifier.padding(12.dp)) { AdminOrderContent(order, text, muted) }
            }
        }
        Text("سجل المحافظ", color = text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 8.dp))
        state.platformLedger.forEach { transaction ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                // The helper's result is invoked at once by the trailing parentheses to draw the
                // row.
                Column(Modifier.padding(12.dp)) { AdminLedgerRowContent(transaction, text, muted)() }
            }
        }
    }
}
