package com.velvinor.hotspot.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

// Root of the account page: back handler, themed surface, tab swipe area, scrolling
// profile column and the bottom navigation, which is hidden while the keyboard is open.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AccountScreen(state: AuthUiState, config: AppConfig, model: AuthViewModel) {
    val brand = MaterialTheme.colorScheme.primary
    val deepBrand = MaterialTheme.colorScheme.onBackground
    val muted = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f)
    val background = MaterialTheme.colorScheme.background
    val session = state.session
    // The session may be null, in which case a null phone goes to maskAccountPhone.
    val maskedPhone = session?.user?.phone.maskAccountPhone()

    // System back goes to the model's goBack instead of the default back behaviour.
    BackHandler(onBack = model::goBack)

    Surface(modifier = Modifier.fillMaxSize(), color = background) {
        // Swipe handling sits on the whole Box. It uses the same three callbacks as the bottom
        // navigation, so a swipe and a tap lead to the same places.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .accountTabSwipeNavigation(
                    onHome = model::openCustomerHub,
                    onOperations = model::openOperations,
                    onAccount = model::openAccount
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // The 106.dp bottom padding keeps the last rows clear of the bottom navigation, which
            // is drawn over this column. The padding sits outside verticalScroll, so it stays
            // fixed and does not scroll with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 28.dp)
                    .padding(top = 38.dp, bottom = 106.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AccountHeaderLogo(color = brand)
                Spacer(Modifier.height(22.dp))
                // TextAlign.Start follows layout direction, so the title sits on the right in a
                // right-to-left layout.
                Text(
                    text = "حسابي",
                    modifier = Modifier.fillMaxWidth(),
                    color = deepBrand,
                    fontSize = 34.sp,
                    lineHeight = 42.sp,
                    letterSpacing = 0.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Start
                )
                Spacer(Modifier.height(34.dp))
                AccountIdentity(
                    phone = maskedPhone,
                    color = brand,
                    textColor = deepBrand,
                    muted = muted
                )
                Spacer(Modifier.height(30.dp))
                AccountProfileCard(
                    state = state,
                    viewModel = model,
                    deepBrand = deepBrand,
                    muted = muted
                )
                Spacer(Modifier.height(30.dp))
                AccountSettingsList(
                    brand = brand,
                    textColor = deepBrand,
                    onNotificationsClick = model::openNotificationSettings,
                    onWalletClick = model::openWallet
                )
                Spacer(Modifier.height(26.dp))
                // This signs out only the current device.
                AccountLogoutRow(onClick = { model.logout(logoutFromAllDevices = false) })
            }
            // The navigation comes after the column in the Box, so it draws on top. It is removed
            // while the keyboard is open so it does not cover the focused field.
            val isKeyboardVisible = WindowInsets.isImeVisible
            if (!isKeyboardVisible) {
                OutsideBottomNavigation(
                    brand = brand,
                    muted = muted,
                    tab = MainTab.Account,
                    onHub = model::openCustomerHub,
                    onOperations = model::openOperations,
                    onAccount = model::openAccount,
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
    }
}
