/*
 * Shows the notifications feed under a header that leads back or to notification settings. The
 * list itself is NotificationFeedList. It is fed the feed and current filter from AuthUiState and
 * view-model handlers for filtering, hiding one item and clearing all. Every change therefore goes
 * through the view model and comes back as new state.
 */
package com.velvinor.hotspot.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/** The notifications feed: filtered by kind, an item hidden, all cleared; opening it marks it seen. */
@Composable
fun NotificationsScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    // Sends the system back gesture to the same goBack as the header arrow.
    BackHandler { viewModel.goBack() }
    val text = MaterialTheme.colorScheme.onBackground
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { viewModel.goBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "رجوع") }
            // The title's weight takes the free width, which pushes the settings button to the end
            // of the row.
            Text("الإشعارات", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            IconButton(onClick = { viewModel.openNotificationSettings() }) {
                Icon(Icons.Filled.Settings, contentDescription = "إعدادات الإشعارات")
            }
        }
        // The bar sits above the list, and the list stays drawn while loading.
        if (state.notificationsLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        NotificationFeedList(
            items = state.feed,
            filter = state.feedFilter,
            onFilter = viewModel::setFeedFilter,
            brand = MaterialTheme.colorScheme.primary,
            text = text,
            muted = text.copy(alpha = 0.62f),
            onDelete = viewModel::hideFeedItem,
            onClearAll = viewModel::clearFeed,
        )
    }
}
