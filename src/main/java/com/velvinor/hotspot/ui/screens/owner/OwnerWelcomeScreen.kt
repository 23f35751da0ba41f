package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.AuthHero
import com.velvinor.hotspot.ui.screens.AuthSheet

/** The owner's way in: what the platform gives a network, then sign-up or the owner's sign-in. */
@Composable
fun OwnerWelcomeScreen(viewModel: AuthViewModel) {
    val brand = MaterialTheme.colorScheme.primary
    val content = remember(brand, viewModel) { OwnerWelcomeContent(brand, viewModel) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        AuthHero(title = "سجّل شبكتك معنا", subtitle = "بيع كروتك أونلاين ووصّل أرباحك", onBack = viewModel::goBack)
        AuthSheet { with(content) { Content() } }
    }
}
