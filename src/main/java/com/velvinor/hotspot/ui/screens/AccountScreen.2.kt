package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Account settings list: a column of setting rows separated by dividers. The wallet
// and notification rows are wired to their click callbacks; the rest are placeholders.
@Composable
internal fun AccountSettingsList(
    brand: Color,
    textColor: Color,
    onNotificationsClick: () -> Unit,
    onWalletClick: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Only this row and the notifications row forward a caller callback; each is passed by
        // name, so reordering rows keeps the wiring.
        AccountSettingRow(
            title = "المحفظة",
            icon = {
                Icon(
                    Icons.Rounded.AccountBalanceWallet,
                    contentDescription = null,
                    tint = brand,
                    modifier = Modifier.size(28.dp),
                )
            },
            brand = brand,
            textColor = textColor,
            onClick = onWalletClick,
        )
        AccountDivider()
        AccountSettingRow(
            title = "إعدادات التنبيهات",
            icon = { AccountBellGlyph(brand, Modifier.size(30.dp)) },
            brand = brand,
            textColor = textColor,
            onClick = onNotificationsClick,
        )
        AccountDivider()
        // Rows from here on are placeholders: enabled is false, onClick is an empty lambda, and
        // the icon is tinted with the brand color at half alpha so it looks inactive next to the
        // enabled rows.
        AccountSettingRow(
            title = "بيانات الحساب",
            icon = {
                AccountPersonGlyph(brand.copy(alpha = 0.5f), Modifier.size(30.dp))
            },
            brand = brand,
            textColor = textColor,
            enabled = false,
            subtitle = "قريباً",
            onClick = {},
        )
        AccountDivider()
        AccountSettingRow(
            title = "الأجهزة المرتبطة",
            icon = {
                DeviceGlyph(brand.copy(alpha = 0.5f), Modifier.size(30.dp))
            },
            brand = brand,
            textColor = textColor,
            enabled = false,
            subtitle = "قريباً",
            onClick = {},
        )
        AccountDivider()
        AccountSettingRow(
            title = "الخصوصية والدعم",
            icon = {
                PrivacyGlyph(brand.copy(alpha = 0.5f), Modifier.size(30.dp))
            },
            brand = brand,
            textColor = textColor,
            enabled = false,
            subtitle = "قريباً",
            onClick = {},
        )
        // A divider also follows the last row, so every row, not only the ones between others, has
        // a separator below it.
        AccountDivider()
    }
}
