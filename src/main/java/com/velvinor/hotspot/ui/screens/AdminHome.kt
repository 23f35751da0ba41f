package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.AdminDashboard
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.PlatformAdminTab
import com.velvinor.hotspot.ui.toUserFacingError
import kotlin.coroutines.cancellation.CancellationException

/** Loads the overview; the count of top-ups waiting goes to the Money badge. */
internal suspend fun adminHomeLoad(
    loading: MutableState<Boolean>,
    viewModel: AuthViewModel,
    onBadge: (Int) -> Unit,
    dashboard: MutableState<AdminDashboard?>,
    failed: MutableState<Boolean>,
) {
    loading.value = true
    runCatching { viewModel.platformAdminRepository.dashboard() }
        .onSuccess {
            dashboard.value = it
            failed.value = false
            onBadge(it.attention.waitingTopups)
        }
        .onFailure {
            if (it is CancellationException) throw it
            failed.value = true
            viewModel.showError(it.toUserFacingError("تعذر تحميل النظرة العامة."))
        }
    loading.value = false
}

/** The console's home: the search, what needs attention, each opening its tab, and the platform's totals. */
@Composable
fun AdminHome(
    state: AuthUiState,
    viewModel: AuthViewModel,
    brand: Color,
    goBack: () -> Unit,
    onMoneyBadge: (Int) -> Unit,
) {
    val loading = remember { mutableStateOf(false) }
    val dashboard = remember { mutableStateOf<AdminDashboard?>(null) }
    val failed = remember { mutableStateOf(false) }
    var searchOpen by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { AdminHomeLoadTask(loading, viewModel, onMoneyBadge, dashboard, failed)(this) }
    if (searchOpen) AdminSearchDialog(brand, viewModel) { searchOpen = false }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = goBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "رجوع") }
            Text("لوحة المنصة", Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            if (loading.value) CircularProgressIndicator(Modifier.padding(8.dp), color = brand, strokeWidth = 2.dp)
            IconButton(onClick = { searchOpen = true }) { Icon(Icons.Rounded.Search, contentDescription = "بحث") }
        }
        val d = dashboard.value ?: return@Column
        val danger = MaterialTheme.colorScheme.error
        val items = listOf(
            AttentionItem(d.attention.waitingTopups, "طلبات شحن بانتظار المراجعة", "راجع السند ووافق أو ارفض", brand, PlatformAdminTab.Topups),
            AttentionItem(d.attention.needsInfoTopups, "طلبات بانتظار رد العميل", "طُلبت منهم معلومات", brand, PlatformAdminTab.Topups),
            AttentionItem(d.attention.pendingNetworks, "شبكات بانتظار الاعتماد", "راجع الشبكة وفعّلها", danger, PlatformAdminTab.Networks),
        ).filter { it.count > 0 }
        Text("يحتاج انتباهك", fontWeight = FontWeight.Bold)
        if (items.isEmpty()) Text("لا شيء ينتظر الآن.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        items.forEach { item ->
            Surface(
                Modifier.fillMaxWidth().clickable(enabled = item.tab != null) { item.tab?.let(viewModel::selectPlatformTab) },
                shape = RoundedCornerShape(16.dp),
                color = item.tone.copy(alpha = 0.10f),
            ) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${item.count}", color = item.tone, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(item.label, fontWeight = FontWeight.Bold)
                        Text(item.hint, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    }
                }
            }
        }
        Text("المنصة", fontWeight = FontWeight.Bold)
        Text("المستخدمون: ${d.totals.users}")
        Text("الشبكات العاملة: ${d.totals.networksActive} من ${d.totals.networksTotal}")
        Text("أرصدة المحافظ: ${d.totals.walletsBalance} ريال")
        Text("شحن اليوم: ${d.today.topupsAmount} ريال (${d.today.topupsCount})")
    }
}
