package com.velvinor.hotspot.ui.screens.owner

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/**
 * The owner's console: the network's name above, the tabs of [OwnerTab] below, and [content] for
 * the open tab between them, inside the bars' padding.
 */
@Composable
fun OwnerConsoleScreen(
    state: AuthUiState,
    config: AppConfig,
    viewModel: AuthViewModel,
    content: @Composable (tab: OwnerTab, contentPadding: PaddingValues) -> Unit,
) {
    // Back from another tab returns to the console's home tab.
    BackHandler(enabled = state.ownerTab != OwnerTab.Home) { viewModel.selectOwnerTab(OwnerTab.Home) }
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(title = {
                Text("لوحة صاحب الشبكة", fontWeight = FontWeight.ExtraBold)
            })
        },
        bottomBar = {
            NavigationBar {
                OwnerTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = state.ownerTab == tab,
                        onClick = { viewModel.selectOwnerTab(tab) },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.title) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) { content(state.ownerTab, padding) }
    }
}
