package com.velvinor.hotspot.ui.screens

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.PaymentMethod
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.DepositMethodDraft
import com.velvinor.hotspot.ui.components.DepositMethodCard

/**
 * The platform's deposit methods as customers see them on the top-up screen: each card with a
 * switch that shows or hides it, tapping a card edits it, and «إضافة طريقة» adds one. The form
 * (DepositMethodDialogContent) opens in the page, under the list.
 */
@Composable
fun DepositMethodsBlock(state: AuthUiState, viewModel: AuthViewModel, brand: Color, text: Color, muted: Color) {
    val context = LocalContext.current
    // The method the open form edits (null while adding one).
    val editing = remember { mutableStateOf<PaymentMethod?>(null) }
    val open = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf(DepositMethodDraft()) }
    val logo = remember { mutableStateOf<ByteArray?>(null) }
    val pickLogo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { logo.value = runCatching { context.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }.getOrNull() }
    }
    LaunchedEffect(Unit) { viewModel.loadDepositMethods() }

    Text("طرق الإيداع", color = text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
    Spacer(Modifier.height(4.dp))
    Text("تظهر الطرق المفعّلة للزبون في صفحة شحن المحفظة.", color = muted, fontSize = 12.sp)
    Spacer(Modifier.height(10.dp))
    if (state.depositMethodsLoading && state.depositMethods.isEmpty()) {
        Text("جاري التحميل...", color = muted, fontSize = 13.sp)
    }
    state.depositMethods.forEach { m ->
        DepositMethodCard(m, state.methodLogos[m.id], selected = editing.value?.id == m.id, onClick = {
            editing.value = m; draft.value = DepositMethodDraft.of(m); logo.value = null; open.value = true
        })
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (m.isActive) "ظاهرة للزبائن" else "مخفية", color = muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Switch(checked = m.isActive, onCheckedChange = { viewModel.setDepositMethodActive(m.id, it) })
        }
        Spacer(Modifier.height(8.dp))
    }
    if (!open.value) {
        OutlinedButton(
            onClick = { editing.value = null; draft.value = DepositMethodDraft(); logo.value = null; open.value = true },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("إضافة طريقة") }
        return
    }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) {
        Column(Modifier.padding(14.dp)) {
            Text(if (editing.value == null) "طريقة إيداع جديدة" else "تعديل ${editing.value?.name}", color = text, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // The form scrolls on its own, so it gets a bounded height inside the page's scroll.
            Box(Modifier.heightIn(max = 560.dp)) {
                DepositMethodDialogContent(
                    logo = logo.value?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: editing.value?.let { state.methodLogos[it.id] },
                    typeLocked = editing.value != null,
                    draft = draft,
                )
            }
            TextButton(onClick = { pickLogo.launch("image/*") }) { Text(if (logo.value == null) "اختيار شعار" else "تم اختيار الشعار") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { viewModel.saveDepositMethod(editing.value?.id, draft.value, logo.value) { open.value = false; editing.value = null } },
                    enabled = draft.value.isComplete && !state.depositMethodSaving,
                ) { Text("حفظ الطريقة") }
                TextButton(onClick = { open.value = false; editing.value = null }) { Text("إلغاء", color = brand) }
            }
        }
    }
}
