package com.velvinor.hotspot.ui.screens

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.diagnostics.FieldLog
import com.velvinor.hotspot.diagnostics.FieldLogEntry
import com.velvinor.hotspot.diagnostics.FieldLogLevel
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's field log for support, newest first: a tap opens an entry's details; the trail can be
 * shared as a file or cleared. The portal diagnostics button floats over it.
 */
@Composable
fun FieldLogScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    val context = LocalContext.current
    val brand = MaterialTheme.colorScheme.primary
    val entries by FieldLog.stream.collectAsState()
    val expanded = remember { mutableStateOf<Long?>(null) }
    val rows = remember(entries) { LogItemContent(entries, expanded) }
    BackHandler { viewModel.closeFieldLog() }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                FieldLogBackButton(viewModel, brand)()
                Text("سجل التشخيص", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                TextButton(onClick = {
                    FieldLog.flushBlocking()
                    val file = FieldLog.exportTo(context) ?: return@TextButton
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    runCatching { context.startActivity(Intent.createChooser(send, "مشاركة السجل").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }) { Text("مشاركة") }
                TextButton(onClick = { FieldLog.clear() }) { Text("مسح") }
            }
            Text(
                "${entries.size} حدث على هذا الجهاز، بدون كلمات مرور أو أرقام كاملة.",
                Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
            )
            LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp)) {
                items(entries.size, key = { entries[it].id }) { index -> with(rows) { invoke(index) } }
            }
        }
        PortalDiagnosticsOverlay(
            Modifier.align(Alignment.BottomEnd).padding(16.dp),
            capturedUsername = state.capturedHotspotUsername,
            linkedCardUsername = state.currentCard?.username,
        )
    }
}

/** One entry: its time, level, tag and message; opened, its details too. */
@Composable
internal fun LogRow(entry: FieldLogEntry, expanded: Boolean, onToggle: () -> Unit) {
    val tone = when (entry.level) {
        FieldLogLevel.INFO -> SevInfo
        FieldLogLevel.WARN -> SevWarning
        FieldLogLevel.ERROR -> SevCritical
    }
    Column(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(entry.atMillis)),
                fontFamily = FontFamily.Monospace, fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(" ${entry.tag} ", color = tone, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(entry.message, Modifier.weight(1f), fontSize = 13.sp, maxLines = if (expanded) Int.MAX_VALUE else 2)
        }
        if (expanded && entry.details.isNotEmpty()) {
            SelectionContainer {
                Text(
                    entry.details.entries.joinToString("\n") { "${it.key}: ${it.value}" },
                    Modifier.padding(top = 4.dp), fontFamily = FontFamily.Monospace, fontSize = 12.sp,
                )
            }
        }
    }
    HorizontalDivider()
}
