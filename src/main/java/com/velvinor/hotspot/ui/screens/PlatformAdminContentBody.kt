/*
 * Draws the platform admin screen for one AdminSection. Home hands the whole area to AdminHome;
 * every other section shows a header with sub-tabs, optional create dialogs, status banners and a
 * scrolling body picked from state.platformTab. Moving between tabs goes through
 * viewModel.selectPlatformTab, so the visible body follows AuthUiState rather than local state.
 * The caller owns two MutableState holders: moneyBadge is written by AdminHome and read by the
 * bottom bar, and logPreset is written by the Server view and read by the live log. The bottom bar
 * is drawn over the content at the bottom of the outer Box.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddCircle
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.PlatformAdminTab

/**
 * Takes the current section from the caller but reads the sub-tab from state.platformTab, so the
 * two must agree for the header tabs and body to match.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PlatformAdminContentBody(
    section: AdminSection,
    state: AuthUiState,
    viewModel: AuthViewModel,
    brand: Color,
    moneyBadge: MutableState<Int>,
    text: Color,
    muted: Color,
    logPreset: MutableState<String>
) {
    Box(Modifier.fillMaxSize()) {
        // Bottom padding leaves room for the bottom bar.
        Column(Modifier.fillMaxSize().padding(bottom = 76.dp)) {
            // Home skips the shared header, banners and tab body and lets AdminHome lay out the
            // whole column.
            if (section == AdminSection.Home) {
                AdminHome(
                    state = state,
                    viewModel = viewModel,
                    brand = brand,
                    goBack = remember(viewModel) { { viewModel.goBack() } },
                    onMoneyBadge = remember { { moneyBadge.value = it } })
            } else {
                // The dialog flags live inside the non-Home branch, so switching to Home takes
                // them out of composition and any open dialog comes back closed.
                var createUserOpen by remember { mutableStateOf(false) }
                var createNetworkOpen by remember { mutableStateOf(false) }
                AdminHeader(
                    title = section.title,
                    subtitle = when (section) {
                        // This branch never runs because Home is handled above, but the when must
                        // still cover every AdminSection value.
                        AdminSection.Home -> ""
                        AdminSection.Users -> "كل حسابات المنصة"
                        // Only the Networks subtitle is live: it recomputes from the loaded list
                        // size, so it shows 0 until platformNetworks is filled.
                        AdminSection.Networks -> "${state.platformNetworks.size} شبكة على المنصة"
                        AdminSection.Money -> "طلبات الشحن والحسابات"
                        AdminSection.More -> "السجل المباشر والخادم والإعدادات"
                    },
                    onBack = remember(viewModel) {
                        {
                            // Back does not pop a stack; it moves the admin area to the Overview
                            // tab.
                            viewModel.selectPlatformTab(
                                PlatformAdminTab.Overview
                            )
                        }
                    },
                    actions = when (section) {
                        // Only Users and Networks get a header button, and each button just raises
                        // its own dialog flag below.
                        AdminSection.Users -> listOf(
                            AdminHeaderAction(
                                Icons.Rounded.PersonAdd,
                                "حساب جديد"
                            ) { createUserOpen = true })

                        AdminSection.Networks -> listOf(
                            AdminHeaderAction(
                                Icons.Rounded.AddCircle,
                                "شبكة جديدة"
                            ) { createNetworkOpen = true })

                        else -> emptyList()
                    },
                    tabs = subTabsOf(section),
                    activeTab = state.platformTab,
                    onTab = remember(viewModel) { { viewModel.selectPlatformTab(it) } })
                // The dialog is composed only while the flag is true, so dismissing it removes it
                // along with whatever it held.
                if (createUserOpen) {
                    AdminCreateUserDialog(
                        brand = brand,
                        onDismiss = remember { { createUserOpen = false } },
                        onCreate = remember(viewModel) {
                            { phone, password, name, admin ->
                                viewModel.createPlatformUser(phone, password, name, admin)
                                // The dialog closes right after the create call is made, without
                                // waiting for the result; any outcome is expected to show up
                                // through state.error or state.notice.
                                createUserOpen = false
                            }
                        })
                }
                if (createNetworkOpen) {
                    // The network dialog gets platformLoading so it can reflect a request in
                    // flight, but it is closed the same way as soon as onCreate fires.
                    AddNetworkDialog(
                        loading = state.platformLoading,
                        onDismiss = remember { { createNetworkOpen = false } },
                        onCreate = remember(viewModel) {
                            { name, phone, password, owner, portal ->
                                viewModel.createPlatformNetwork(name, phone, password, owner, portal)
                                createNetworkOpen = false
                            }
                        })
                }
                // Banners and the loading row sit above the scrolling column, so they stay in view
                // while the tab body scrolls.
                Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(top = 14.dp)) {
                    // A small spinner row is added above the banners for as long as
                    // platformLoading is true.
                    if (state.platformLoading) {
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = brand,
                                strokeWidth = 2.dp
                            )
                        }
                    }
                    // Error and notice can both appear at once, with the error first in theme
                    // error colour and the notice in the brand colour.
                    state.error?.let { AdminBanner(it, MaterialTheme.colorScheme.error) }
                    state.notice?.let { AdminBanner(it, brand) }
                    // Each tab body shares this one scroll state, so how far it is scrolled
                    // belongs to this composition spot, not to a single tab.
                    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                        when (state.platformTab) {
                            // Overview adds nothing here; under a non-Home section it leaves only
                            // the header and banners.
                            PlatformAdminTab.Overview -> {}
                            PlatformAdminTab.Topups -> {
                                // The same board is used in two tabs; the last argument picks the
                                // mode, "requests" here and "settings" under Settings.
                                AdminTopupBoard(
                                    state,
                                    viewModel,
                                    brand,
                                    text,
                                    muted,
                                    "requests"
                                )
                            }

                            // Settings stacks several independent cards in one scroll: transfers,
                            // top-up settings, releases and promo banners.
                            PlatformAdminTab.Settings -> {
                                AdminTransfersCard(viewModel, brand)
                                Spacer(Modifier.height(14.dp))
                                AdminTopupBoard(
                                    state,
                                    viewModel,
                                    brand,
                                    text,
                                    muted,
                                    "settings"
                                )
                                AdminReleasesCard(viewModel, brand)
                                Spacer(Modifier.height(22.dp))
                                Text("الصور الإعلانية", color = brand, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                                Spacer(Modifier.height(8.dp))
                                // Promo banners are handed the repository straight from the view
                                // model, not data from AuthUiState.
                                AdminPromoBanners(viewModel.platformAdminRepository, brand, text, muted)
                            }

                            PlatformAdminTab.Users -> {
                                AdminUsers(state, viewModel, brand, text, muted)
                            }

                            PlatformAdminTab.Networks -> {
                                AdminNetworks(state, viewModel, brand, text, muted)
                            }

                            PlatformAdminTab.Orders -> {
                                AdminOrders(state, brand, text, muted)
                            }

                            PlatformAdminTab.Ledger -> {
                                AdminAccounting(viewModel, brand)
                            }

                            PlatformAdminTab.Lockouts -> {
                                AdminLockouts(state, viewModel, brand, text, muted)
                            }

                            PlatformAdminTab.Announce -> {
                                AdminAnnounce(state, viewModel, brand, text, muted)
                            }

                            PlatformAdminTab.Activity -> {
                                AdminLogs(state, viewModel)
                            }

                            PlatformAdminTab.Health -> {
                                AdminHealthView(state, viewModel)
                            }

                            PlatformAdminTab.LiveLog -> {
                                // The live log gets whatever preset was last stored, so opening it
                                // from Server starts it on that value.
                                AdminLiveLog(viewModel, brand, logPreset.value)
                            }

                            PlatformAdminTab.Server -> {
                                AdminServerView(
                                    viewModel = viewModel,
                                    brand = brand,
                                    onOpenLog = remember(logPreset, viewModel) {
                                        {
                                            // A null from the Server view is stored as an empty
                                            // string, so logPreset never holds null.
                                            logPreset.value = it.orEmpty()
                                            // The preset is written before the tab switch, so the
                                            // live log reads it on its first composition.
                                            viewModel.selectPlatformTab(
                                                PlatformAdminTab.LiveLog
                                            )
                                        }
                                    })
                            }
                        }
                        // The trailing spacer leaves a gap below the last card when the column is
                        // scrolled to the end.
                        Spacer(Modifier.height(30.dp))
                    }
                }
            }
        }
        // The bottom bar is hidden while the keyboard is open.
        if (!WindowInsets.isImeVisible) {
            // Aligned inside the outer Box, the bar overlays the content, which is why the column
            // above keeps bottom padding.
            Box(Modifier.align(Alignment.BottomCenter)) {
                // Tapping the section already shown does nothing, so the current sub-tab is kept;
                // any other section jumps to its default tab through defaultTabOf.
                AdminBottomBar(
                    active = section,
                    brand = brand,
                    moneyBadge = moneyBadge.value,
                    onSelect = remember(section, viewModel) {
                        { target ->
                            if (target != section) viewModel.selectPlatformTab(defaultTabOf(target))
                        }
                    })
            }
        }
    }
}
