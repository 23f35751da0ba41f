package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.owner.oMoney
import com.velvinor.hotspot.ui.screens.owner.problem
import kotlinx.coroutines.launch
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A riyal amount for display: [oMoney]'s figure, then "ريال". */
internal fun sar(v: Double): String = oMoney(v.toString()) + " ريال"

/** The date and time rows of a document issued now (Aden time). */
internal fun nowRows(): List<Pair<String, String>> {
    val now = ZonedDateTime.now(aden)
    return listOf(
        "التاريخ" to now.format(DateTimeFormatter.ofPattern("yyyy/MM/dd", Locale.ROOT)),
        "الوقت" to now.format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)),
    )
}

/**
 * A money transfer in three steps: amount (capped at [cap]), review ([buildPreviewRows]) and
 * confirm ([onConfirm], whose document is shown on success). [onClose] leaves without a transfer;
 * [onDone] closes after one.
 */
@Composable
internal fun BankMoneyFlow(
    viewModel: AuthViewModel,
    title: String,
    toLabel: String,
    account: BankParty,
    balance: Pair<String, String>,
    hint: String,
    showCashNote: Boolean,
    cap: Double?,
    capHint: String?,
    stepReview: String,
    cta: String,
    buildPreviewRows: (BankEntry) -> List<Pair<String, String>>,
    successTitle: String,
    successHint: String,
    onClose: () -> Unit,
    onConfirm: suspend (BankEntry) -> BankDoc,
    onDone: () -> Unit,
) {
    var amountText by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var reviewing by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var doc by remember { mutableStateOf<BankDoc?>(null) }
    val scope = rememberCoroutineScope()
    val amount = amountText.toDoubleOrNull() ?: 0.0
    val over = cap != null && amount > cap
    val entry = BankEntry(amount, "", null, note.takeIf { showCashNote && it.isNotBlank() })
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f)

    // Nothing closes the flow while a transfer is on its way.
    val close = { if (!busy) { if (doc != null) onDone() else onClose() } }

    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
                DetailTopBar(title, onBack = close)
                Spacer(Modifier.height(14.dp))
                val done = doc
                if (done != null) {
                    Text(successTitle, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    Text(sar(done.amount), fontSize = 26.sp, fontWeight = FontWeight.Black)
                    Text(successHint, color = muted, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    Text(done.kind, fontWeight = FontWeight.Bold)
                    RowsOf(done.rows)
                    Text(done.issuer, color = muted, fontSize = 12.sp)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("تم") }
                    return@Column
                }
                Text(toLabel, color = muted, fontSize = 12.sp)
                Text(account.name, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                account.caption?.let { Text(it, color = muted, fontSize = 12.sp) }
                RowsOf(listOf(balance))
                Text(hint, color = muted, fontSize = 13.sp, lineHeight = 20.sp)
                Spacer(Modifier.height(12.dp))
                if (!reviewing) {
                    OutlinedTextField(
                        amountText, { amountText = it.filter { c -> c.isDigit() || c == '.' }; error = null },
                        Modifier.fillMaxWidth(), label = { Text("المبلغ") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                    if (showCashNote) OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("ملاحظة") })
                    if (over && capHint != null) Text(capHint, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = { reviewing = true }, enabled = amount > 0.0 && !over, modifier = Modifier.fillMaxWidth()) { Text(stepReview) }
                } else {
                    RowsOf(listOf("المبلغ" to sar(amount)) + buildPreviewRows(entry))
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = {
                            busy = true; error = null
                            scope.launch {
                                runCatching { onConfirm(entry) }
                                    .onSuccess { doc = it }
                                    .onFailure { error = problem(it, "تعذر تنفيذ العملية.") }
                                busy = false
                            }
                        },
                        enabled = !busy, modifier = Modifier.fillMaxWidth(),
                    ) { Text(cta) }
                    OutlinedButton(onClick = { reviewing = false }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("رجوع") }
                }
            }
        }
    }
}

@Composable
private fun RowsOf(rows: List<Pair<String, String>>) {
    rows.forEach { (k, v) ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Text(k, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f), fontSize = 13.sp)
            Text(v, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
