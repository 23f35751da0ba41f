package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthScreen
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/**
 * The customer's hub, away from the hotspot: the current card as last synced, and the services,
 * with the main tabs at the bottom.
 */
@Composable
fun CustomerHubScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    val brand = MaterialTheme.colorScheme.primary
    val muted = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f)
    val snapshot = OutsideHomeSnapshot.from(state.currentCard, state.appConfig?.networkName ?: config.networkName)
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp).padding(bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("الخدمات", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold)
            Card(Modifier.fillMaxWidth().clickable { viewModel.openHome() }) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(snapshot.networkName, color = muted)
                    if (state.currentCard == null) {
                        Text("ما عندك كرت مربوط حالياً.", fontWeight = FontWeight.Bold)
                    } else {
                        Text("${snapshot.remainingData} متبقي من ${snapshot.totalData}", fontWeight = FontWeight.Bold)
                        LinearProgressIndicator(progress = { snapshot.progress }, modifier = Modifier.fillMaxWidth())
                        Text("${snapshot.percentText} · ${snapshot.remainingTime}", color = muted)
                        if (snapshot.isLowData) Text("بياناتك أوشكت على النفاد", color = MaterialTheme.colorScheme.error)
                    }
                    Text("آخر مزامنة: ${snapshot.lastSync}", color = muted)
                }
            }
            if (state.session?.user?.role == "NETWORK_ADMIN") HubTile("نقاط البيع", "بقالاتك وأرصدتها") { viewModel.openService(AuthScreen.NetworkDashboard) }
            HubTile("شراء كرت", "باقات الشبكات والدفع من محفظتك") { viewModel.openMarketplace() }
            HubTile("المحفظة", "الرصيد والشحن والتحويل") { viewModel.openWallet() }
            HubTile("الإنترنت المنزلي", "اشتراكك وتجديد الباقة") { viewModel.openHomeSubscription() }
            HubTile("تفاصيل الكرت", "كرتك الحالي وسجل كروتك") { viewModel.openCardDetails() }
            HubTile("الإشعارات", "حركات المحفظة وتنبيهات الكروت") { viewModel.openNotifications() }
            HubTile("استهلاك الجهاز", "التطبيقات التي تستهلك بياناتك") { viewModel.openService(AuthScreen.UsageMonitoring) }
        }
        OutsideBottomNavigation(
            brand = brand,
            muted = muted,
            tab = MainTab.Hub,
            onHub = { },
            onOperations = { viewModel.openOperations() },
            onAccount = { viewModel.openAccount() },
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

@Composable
private fun HubTile(title: String, subtitle: String, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text(subtitle, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f))
            }
        }
    }
}
