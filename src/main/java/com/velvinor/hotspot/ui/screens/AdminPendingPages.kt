/*
 * Placeholders until the platform admin's part 2 brings these pages: each shows its title only.
 * Delete each one as its page comes into the build.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

@Composable
private fun PendingPage(title: String) {
    Text(title, Modifier.fillMaxWidth().padding(vertical = 40.dp), style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
}

@Composable
fun AdminReleasesCard(viewModel: AuthViewModel, brand: Color) = PendingPage("إصدارات التطبيق")

@Composable
fun AdminOrders(state: AuthUiState, brand: Color, text: Color, muted: Color) = PendingPage("الطلبات")

@Composable
fun AdminLockouts(state: AuthUiState, viewModel: AuthViewModel, brand: Color, text: Color, muted: Color) = PendingPage("الحظر")

@Composable
fun AdminAnnounce(state: AuthUiState, viewModel: AuthViewModel, brand: Color, text: Color, muted: Color) = PendingPage("الإعلانات")

@Composable
fun AdminLogs(state: AuthUiState, viewModel: AuthViewModel) = PendingPage("النشاط")

@Composable
fun AdminHealthView(state: AuthUiState, viewModel: AuthViewModel) = PendingPage("الحالة")

@Composable
fun AdminLiveLog(viewModel: AuthViewModel, accent: Color, initialQuery: String? = null) = PendingPage("السجل المباشر")

@Composable
fun AdminServerView(viewModel: AuthViewModel, brand: Color, onServerLog: (String) -> Unit) = PendingPage("الخادم")
