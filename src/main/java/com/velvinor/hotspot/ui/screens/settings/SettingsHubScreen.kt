/*
 * The account and settings hub. Until the settings area brings the overview and its pages, Account
 * mode shows the account rows ([AccountHubContent]) with their sign-out confirmations, and Settings
 * mode shows its title only.
 */
package com.velvinor.hotspot.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.PlaceholderScreen

internal val TileRed = Color(0xFFE5484D)
internal val TileGray = Color(0xFF7C7F8C)

@Composable
fun SettingsHubScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel, mode: HubMode = HubMode.Account) {
    if (mode == HubMode.Settings) {
        PlaceholderScreen(SettingsPage.Hub.title)
        return
    }
    val confirmLogout = remember { mutableStateOf(false) }
    val moreOpen = remember { mutableStateOf(false) }
    val confirmLogoutAll = remember { mutableStateOf(false) }
    val deleteAsk = remember { mutableStateOf(false) }
    val accountRows = remember { AccountHubContent(confirmLogout, moreOpen, confirmLogoutAll, deleteAsk) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 28.dp)
    ) {
        Text("حسابي", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(20.dp))
        with(accountRows) { Content() }
    }

    // AccountHubContent only raises the flags; the dialog resets them and signs out on confirm.
    if (confirmLogout.value || confirmLogoutAll.value) {
        val everywhere = confirmLogoutAll.value
        val close = {
            confirmLogout.value = false
            confirmLogoutAll.value = false
        }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(if (everywhere) "الخروج من كل الأجهزة؟" else "تسجيل الخروج؟") },
            text = {
                Text(
                    if (everywhere) "ستحتاج لتسجيل الدخول من جديد على كل أجهزتك، بما فيها هذا الجوال."
                    else "ستحتاج لتسجيل الدخول من جديد على هذا الجوال."
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        close()
                        viewModel.logout(logoutFromAllDevices = everywhere)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = TileRed, contentColor = Color.White),
                ) { Text("خروج") }
            },
            dismissButton = { TextButton(onClick = close) { Text("إلغاء") } },
        )
    }
}

/** One hub row: a tinted icon tile, the title (red when [danger]) and an optional subtitle. */
@Composable
internal fun SettingsRow(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String?,
    danger: Boolean = false,
    showChevron: Boolean = true,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(38.dp)
                .background(iconTint.copy(alpha = 0.14f), RoundedCornerShape(11.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(22.dp))
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (danger) TileRed else MaterialTheme.colorScheme.onBackground,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            if (subtitle != null) {
                Text(subtitle, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f), fontSize = 13.sp)
            }
        }
        if (showChevron) {
            Icon(
                Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.4f),
            )
        }
    }
}
