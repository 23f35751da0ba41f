/*
 * Shows the wallet balance with its currency in bold brand colour, masking the amount whenever the
 * hide-balance setting is on.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.security.AppSettings

internal class MarketplaceWalletBalanceText(
    private val currency: String,
    private val balance: String?,
    private val brand: Color,
) {
    @Composable
    fun Content() {
        Text(
            // The masked amount is wrapped in a left-to-right isolate (U+2066 ... U+2069).
            text = if (AppSettings.hideBalance) "\u2066####.## $currency\u2069" else "${balance ?: "0.00"} $currency",
            color = brand,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}
