package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.PlatformAdminTab

/** The tabs each section holds, its default first; Home has none. */
internal fun subTabsOf(section: AdminSection): List<PlatformAdminTab> = when (section) {
    AdminSection.Home -> emptyList()
    AdminSection.Money -> listOf(PlatformAdminTab.Topups, PlatformAdminTab.Ledger, PlatformAdminTab.Orders)
    AdminSection.Networks -> listOf(PlatformAdminTab.Networks, PlatformAdminTab.Lockouts, PlatformAdminTab.Announce)
    AdminSection.Users -> listOf(PlatformAdminTab.Users)
    AdminSection.More -> listOf(
        PlatformAdminTab.LiveLog, PlatformAdminTab.Activity, PlatformAdminTab.Health,
        PlatformAdminTab.Server, PlatformAdminTab.Settings,
    )
}

internal fun defaultTabOf(section: AdminSection): PlatformAdminTab =
    subTabsOf(section).firstOrNull() ?: PlatformAdminTab.Overview

/** The section a tab belongs to. */
internal fun sectionOf(tab: PlatformAdminTab): AdminSection =
    AdminSection.entries.firstOrNull { tab in subTabsOf(it) } ?: AdminSection.Home

private fun PlatformAdminTab.label(): String = when (this) {
    PlatformAdminTab.Overview -> "نظرة عامة"
    PlatformAdminTab.Topups -> "طلبات الشحن"
    PlatformAdminTab.Users -> "المستخدمون"
    PlatformAdminTab.Networks -> "الشبكات"
    PlatformAdminTab.Orders -> "الطلبات"
    PlatformAdminTab.Ledger -> "المحاسبة"
    PlatformAdminTab.Lockouts -> "الحظر"
    PlatformAdminTab.Announce -> "الإعلانات"
    PlatformAdminTab.Settings -> "الإعدادات"
    PlatformAdminTab.Activity -> "النشاط"
    PlatformAdminTab.Health -> "الحالة"
    PlatformAdminTab.LiveLog -> "السجل المباشر"
    PlatformAdminTab.Server -> "الخادم"
}

/** A section's header: back, title and subtitle, its actions, and its tabs when it has several. */
@Composable
fun AdminHeader(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    actions: List<AdminHeaderAction>,
    tabs: List<PlatformAdminTab>,
    activeTab: PlatformAdminTab,
    onTab: (PlatformAdminTab) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "رجوع") }
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            actions.forEach { action ->
                IconButton(onClick = action.onClick) { Icon(action.icon, contentDescription = action.label) }
            }
        }
        if (tabs.size > 1) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                tabs.forEach { tab ->
                    FilterChip(selected = tab == activeTab, onClick = { onTab(tab) }, label = { Text(tab.label()) })
                }
            }
        }
    }
}
