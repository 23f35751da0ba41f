/*
 * Lists the orders in `state.marketplaceOrders`, in the order the state holds them, as cards in a
 * lazy list keyed by order id. Each card shows the network and package, the quantity, the total
 * and the status label, a short order number and the date. A button opens the order's cards
 * through the view model. `MarketplaceOrderDocuments` adds share and print buttons for two
 * documents. The invoice takes the app name and the signed-in user's name and phone; the receipt
 * takes the order's shop name.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.data.model.MarketplaceOrder
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/** The user's purchases, newest first, each with its cards and its invoice and receipt. */
@Composable
internal fun MarketplaceHistoryPage(state: AuthUiState, viewModel: AuthViewModel) {
    // With no session the user is null, so the invoice receives a null buyer name and phone.
    val user = state.session?.user
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("مشترياتي", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // The empty message sits above the list; the empty `LazyColumn` is still composed below
        // it.
        if (state.marketplaceOrders.isEmpty()) {
            Text("ما عندك مشتريات بعد.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // `weight(1f)` gives the list the height left under the heading, so it scrolls inside the
        // `Column`.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keying by id keeps each card tied to its order when the list changes. Ids must be
            // unique, because a lazy list fails on a duplicate key.
            items(state.marketplaceOrders, key = { it.id }) { order ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("${order.network.name} · ${order.packageData.name}", fontWeight = FontWeight.Bold)
                        Text("${order.quantity} كرت · ${order.totalAmount} ${currencyName(order.currency)} · ${orderStatusLabel(order.status)}")
                        Text(
                            "رقم الطلب ${order.id.takeLast(8).uppercase()} · ${order.createdAt.take(10)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The page only hands the order to the view model; showing the cards is up
                        // to the state that follows.
                        TextButton(onClick = { viewModel.openMarketplaceOrder(order) }) { Text("عرض الكروت") }
                        // The app name comes from the view model's effective config, not from the
                        // order.
                        MarketplaceOrderDocuments(order, viewModel.effectiveConfig.appName, user?.fullName, user?.phone)
                    }
                }
            }
        }
    }
}

/** An order's invoice (A4) and the customer's receipt slip, each to share as a PDF or to print. */
@Composable
internal fun MarketplaceOrderDocuments(order: MarketplaceOrder, appName: String, buyer: String?, buyerPhone: String?) {
    val context = LocalContext.current
    Column {
        Row {
            // Both invoice buttons build the document from the same order, app name and buyer
            // details; they differ only in sharing versus printing it.
            TextButton(onClick = { shareMarketplaceInvoice(context, order, appName, buyer, buyerPhone) }) { Text("مشاركة الفاتورة") }
            TextButton(onClick = { printMarketplaceInvoice(context, order, appName, buyer, buyerPhone) }) { Text("طباعة الفاتورة") }
        }
        Row {
            // The receipt uses `order.shopName` instead of the buyer's details.
            TextButton(onClick = { shareCustomerReceipt(context, order, order.shopName) }) { Text("مشاركة الإيصال") }
            TextButton(onClick = { printCustomerReceipt(context, order, order.shopName) }) { Text("طباعة الإيصال") }
        }
    }
}
