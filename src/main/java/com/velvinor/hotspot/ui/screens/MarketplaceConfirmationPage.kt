/*
 * Shows the package held in `state.selectedMarketplacePackage` and lets the user set how many
 * cards to buy and a phone number before paying. The page keeps no state of its own: quantity,
 * phone and balances come from `AuthUiState`, and each change goes back through `AuthViewModel`.
 * The card price is `payPrice()` parsed as a `BigDecimal`, and the total is that price times the
 * quantity; both show "—" when the price does not parse. `isResellerPrice` decides which balance
 * is shown and how the pay button is labelled. Paying goes through `guardPayment`, and only the
 * block handed to it calls `purchaseMarketplacePackage`.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.data.model.packageDataLabel
import com.velvinor.hotspot.data.model.packageValidityLabel
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.AppTextField
import com.velvinor.hotspot.ui.screens.settings.guardPayment

/** The chosen package: how many cards, the phone they go to, the total, and paying from the wallet. */
@Composable
internal fun MarketplaceConfirmationPage(state: AuthUiState, viewModel: AuthViewModel) {
    // With no package selected the page draws nothing; everything below reads the package, so this
    // early return comes first.
    val networkPackage = state.selectedMarketplacePackage ?: return
    val context = LocalContext.current
    val currency = currencyName(networkPackage.currency)
    // `BigDecimal` keeps the decimal price exact, and `toPlainString` below never prints exponent
    // notation. A price that does not parse gives null, which shows as "—" here and in the total.
    val unit = networkPackage.payPrice().toBigDecimalOrNull()
    // This flag only switches the balance row and the button text; the price itself always comes
    // from `payPrice()`.
    val shop = networkPackage.isResellerPrice
    // For example, a price of "1.50" and a quantity of 3 give "4.50", because the scale of the
    // price carries into the product.
    val total = unit?.multiply(state.marketplaceQuantity.toBigDecimal())?.toPlainString() ?: "—"
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A missing network gives an empty first line instead of hiding it.
                Text(state.selectedMarketplaceNetwork?.name.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(networkPackage.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(
                    packageDataLabel(networkPackage.dataAmount, networkPackage.dataUnit) + " · " +
                        packageValidityLabel(networkPackage.validityValue, networkPackage.validityUnit),
                )
                Text("سعر الكرت: ${unit?.toPlainString() ?: "—"} $currency")
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("عدد الكروت", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // The page sends only the step, -1 or +1, and then shows whatever
            // `marketplaceQuantity` the state holds afterwards.
            IconButton(onClick = { viewModel.changeMarketplaceQuantity(-1) }) {
                Icon(Icons.Rounded.Remove, contentDescription = "إنقاص")
            }
            Text("${state.marketplaceQuantity}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            IconButton(onClick = { viewModel.changeMarketplaceQuantity(1) }) {
                Icon(Icons.Rounded.Add, contentDescription = "زيادة")
            }
        }
        // The label marks the number as optional when the package does not require one; this page
        // does not block an empty number itself.
        AppTextField(
            state.marketplacePhone,
            viewModel::setMarketplacePhone,
            if (networkPackage.requiresPhoneNumber) "رقم الجوال" else "رقم الجوال (اختياري)",
            KeyboardType.Phone,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (shop) "رصيد نقطة البيع" else "رصيد المحفظة", Modifier.weight(1f))
            // Reseller prices show the point-of-sale balance carried on the package; other prices
            // show the user's wallet balance.
            val balance = if (shop) networkPackage.resellerBalance else state.walletBalance.balance
            MarketplaceWalletBalanceText(currency, balance, MarketplaceBrand()).Content()
        }
        Row {
            Text("الإجمالي", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Text("$total $currency", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold)
        }
        // The confirmation line reads like "3 × name = 4.50 currency"; errors reported by
        // `guardPayment` go to `showError`. The button is disabled while `isLoading`, so no second
        // purchase can start from it while a request is running.
        Button(
            onClick = {
                guardPayment(
                    context,
                    viewModel::showError,
                    "تأكيد الشراء",
                    "${state.marketplaceQuantity} × ${networkPackage.name} = $total $currency",
                ) { viewModel.purchaseMarketplacePackage() }
            },
            enabled = !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (shop) "ادفع من حساب نقطة البيع" else "ادفع من المحفظة") }
    }
}
