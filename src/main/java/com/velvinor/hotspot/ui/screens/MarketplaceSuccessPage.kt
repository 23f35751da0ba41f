/*
 * Shows the order in state.marketplaceOrder: a heading chosen by its status, a summary line, a
 * total, and one card per bought card with its credentials. It also offers a share button that
 * sends MarketplacePurchaseRules.deliveryText(order) as plain text, the order's documents, and a
 * button that starts another purchase. orderStatusLabel maps the status string to its label, and
 * nothing is drawn until an order exists in state.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.data.marketplace.MarketplacePurchaseRules
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/** A bought (or opened) order: each card's credentials, sending them on, and the order's documents. */
@Composable
internal fun MarketplaceSuccessPage(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    // When there is no order yet, the composable returns before drawing anything.
    val order = state.marketplaceOrder ?: return
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only the exact status "completed" gets the success heading; any other status shows its
        // label from orderStatusLabel.
        Text(
            if (order.status == "completed") "تم الشراء بنجاح" else orderStatusLabel(order.status),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.ExtraBold,
            color = MarketplaceBrand(),
        )
        Text("${order.network.name} · ${order.packageData.name} · ${order.quantity} كرت")
        Text("الإجمالي: ${order.totalAmount} ${currencyName(order.currency)}", fontWeight = FontWeight.Bold)
        // Cards are numbered from 1 by adding 1 to the zero-based index.
        order.cards.forEachIndexed { index, card ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("الكرت ${index + 1}", fontWeight = FontWeight.Bold, color = MarketplaceBrand())
                    // Each credential line appears only when its value is non-null.
                    card.username?.let { Text("اسم المستخدم: $it") }
                    // The password shows only for the credential type "username_password"; any
                    // other type hides it even when it is present.
                    if (card.credentialType == "username_password") card.password?.let { Text("كلمة المرور: $it") }
                    card.voucherCode?.let { Text("رمز الكرت: $it") }
                }
            }
        }
        // The chooser lets the user pick the receiving app. runCatching absorbs the exception
        // startActivity throws when no app can take the intent, so the tap then does nothing.
        OutlinedButton(
            onClick = {
                val send = Intent(Intent.ACTION_SEND).apply {
                    // The plain-text MIME type makes the chooser offer apps that accept text.
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, MarketplacePurchaseRules.deliveryText(order))
                }
                runCatching { context.startActivity(Intent.createChooser(send, "إرسال بيانات الكروت")) }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("إرسال بيانات الكروت") }
        // The buyer's name and phone come from the session, and both are null when there is no
        // session.
        MarketplaceOrderDocuments(order, config.appName, state.session?.user?.fullName, state.session?.user?.phone)
        // This re-enters the marketplace through openMarketplace to buy another card.
        Button(onClick = viewModel::openMarketplace, modifier = Modifier.fillMaxWidth()) { Text("شراء كرت آخر") }
    }
}

/**
 * Any status other than completed or cancelled, including an empty one, reads as in progress.
 */
internal fun orderStatusLabel(status: String): String = when (status) {
    "completed" -> "مكتمل"
    "cancelled" -> "ملغي"
    else -> "قيد التنفيذ"
}
