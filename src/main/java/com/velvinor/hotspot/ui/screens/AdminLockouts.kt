package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/** Home-subscription usernames locked out after wrong passwords; each can be lifted. */
@Composable
fun AdminLockouts(state: AuthUiState, viewModel: AuthViewModel, brand: Color, text: Color, muted: Color) {
    LaunchedEffect(Unit, block = AdminLockoutsEffect(viewModel))
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (state.subscriptionLockouts.isEmpty()) Text("ما فيه حظر حالياً.", color = muted, fontSize = 13.sp)
        state.subscriptionLockouts.forEach { l ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(l.username, Modifier.weight(1f), color = text, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        if (l.barred) AdminPill("محظور", SevCritical) else AdminPill("مستوى ${l.lockoutLevel}", SevWarning)
                    }
                    Text("${l.networkName} · ${l.totalFailures} محاولة خاطئة", color = muted, fontSize = 13.sp)
                    val until = l.lockedUntil?.take(16)?.replace('T', ' ')
                    Text(
                        listOfNotNull(
                            if (l.barred) "حتى يُرفع الحظر" else until?.let { "حتى $it" },
                            adminAgo(l.lastAttemptAt)?.let { "آخر محاولة $it" },
                            l.lastIp,
                        ).joinToString(" · "),
                        color = muted, fontSize = 12.sp,
                    )
                    OutlinedButton(onClick = { viewModel.liftSubscriptionLockout(l) }) { Text("رفع الحظر", color = brand) }
                }
            }
        }
    }
}
