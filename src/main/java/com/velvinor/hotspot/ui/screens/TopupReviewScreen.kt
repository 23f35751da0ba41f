/*
 * Renders the admin review flow for top-up requests: a list of requests, and a detail view for
 * checking one receipt and acting on it once `state.topupReviewSelected` is set. Everything shown
 * comes from `AuthUiState`, and every action goes back through `AuthViewModel`
 * (`openTopupRequest`, `closeTopupRequest`, `actOnTopupRequest`, `showError`). The screen itself
 * holds only per-request input, such as the typed credit amount and which dialog is open.
 * Approving goes through `creditRequest`, which wraps the approve call in `guardPayment`;
 * need-info and reject go straight to `actOnTopupRequest` and always carry a note. Amounts are
 * compared as `BigDecimal` through `parseMoney`, so differences in formatting alone, such as
 * trailing zeros or grouping commas, never count as a mismatch.
 */
package com.velvinor.hotspot.ui.screens

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.AdminTopupRequest
import com.velvinor.hotspot.data.model.ReceiptVerification
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.AppTextField
import com.velvinor.hotspot.ui.components.ReceiptViewer
import com.velvinor.hotspot.ui.screens.settings.guardPayment
import java.math.BigDecimal

/**
 * Branch order decides what is shown: an open request wins over loading, loading wins over the
 * empty state, and the list comes last. A reload that sets `topupReviewLoading` therefore never
 * hides a request the moderator is already reviewing.
 */
@Composable
fun TopupReviewScreen(state: AuthUiState, viewModel: AuthViewModel) {
    val text = MaterialTheme.colorScheme.onBackground
    val muted = text.copy(alpha = 0.62f)
    val selected = state.topupReviewSelected

    // System back is intercepted only while a request is open, and then it returns to the list.
    // With nothing selected the handler is disabled, so back is left to other handlers.
    BackHandler(enabled = selected != null) { viewModel.closeTopupRequest() }

    // Keep receipts and account details out of screenshots and the recents thumbnail
    // while this screen is shown.
    val activity = LocalContext.current as? Activity
    // The effect is keyed on `activity`, so it runs again only if the hosting activity changes.
    // `onDispose` clears the flag when the screen leaves composition. When the context is not an
    // `Activity`, the safe cast yields null and no flag is set at all.
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .padding(top = 18.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // The top-bar back arrow mirrors `BackHandler`: it first closes an open request, and
            // only from the list does it leave the screen through `goBack`.
            DetailTopBar(
                title = if (selected == null) "طلبات الشحن" else "مراجعة الطلب",
                onBack = { if (selected != null) viewModel.closeTopupRequest() else viewModel.goBack() },
            )
            Spacer(Modifier.height(12.dp))
            if (selected != null) {
                RequestDetail(selected, state, viewModel, text, muted)
            } else if (state.topupReviewLoading) {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
            } else if (state.topupReviewRequests.isEmpty()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 60.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // When `topupReviewError` is set, it replaces the empty-list heading, so a
                    // failed load reads as an error rather than as an empty list.
                    Text(
                        state.topupReviewError ?: "لا توجد طلبات شحن",
                        color = text, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "تظهر هنا طلبات الزبائن التي أرفقوا معها سند التحويل.",
                        color = muted, fontSize = 13.sp, textAlign = TextAlign.Center,
                    )
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keying items on `id` keeps each tile's composition tied to its request
                    // across reloads. The ids must be unique in the list, because `LazyColumn`
                    // rejects duplicate keys.
                    items(state.topupReviewRequests, key = { it.id }) { request ->
                        RequestTile(request, text, muted) { viewModel.openTopupRequest(request) }
                    }
                    // A trailing spacer leaves room below the last tile.
                    item {
                        Spacer(Modifier.height(24.dp))
                    }
                }
            }
        }
    }
}

/**
 * Draws one summary card. When the request has no verification, severity falls back to "green", so
 * an unread request gets the same dot and border color as a clean one.
 */
@Composable
internal fun RequestTile(request: AdminTopupRequest, text: Color, muted: Color, onClick: () -> Unit) {
    val accent = MaterialTheme.colorScheme.primary
    val severity = request.verification?.severity ?: "green"
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        border = BorderStroke(1.dp, severityColor(severity).copy(alpha = 0.35f)),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(severityColor(severity)))
                Spacer(Modifier.width(8.dp))
                Text(
                    statusLabel(request.status), color = severityColor(severity),
                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.weight(1f))
                // The meaning of `request.amount` depends on status. On approved requests it is
                // labelled as the credited amount; otherwise it is labelled as what the customer
                // wrote. `AmountComparison` makes the same split.
                Text(
                    if (request.status == "approved") "أُضيف ${request.amount} YER"
                    else "كتب الزبون ${request.amount} YER",
                    color = accent, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                )
            }
            Spacer(Modifier.height(8.dp))
            // Null parts are skipped by `listOfNotNull`, and a blank name is turned into null
            // first. For example, a name of "  " with a phone present shows only the phone, with
            // no leading separator.
            Text(
                listOfNotNull(
                    request.userName?.takeIf { it.isNotBlank() },
                    request.userPhone,
                ).joinToString(" · "),
                color = text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Start, modifier = Modifier.fillMaxWidth(),
            )
            // The depositor part gets its label prefix only when the depositor name is non-blank,
            // so an empty depositor adds nothing to the line.
            Text(
                listOfNotNull(
                    request.requestNumber,
                    request.methodName,
                    request.depositorName?.takeIf { it.isNotBlank() }?.let { "أودع باسم: $it" },
                ).joinToString(" · "),
                color = muted, fontSize = 12.sp,
                textAlign = TextAlign.Start, modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Shows the full request and the moderator's controls. The typed credit amount is parsed and
 * compared with the claimed amount. A mismatch routes the approve button through a confirmation
 * dialog, while need-info and reject open a note dialog. The action buttons are disabled while
 * `topupReviewActing` is true.
 */
@Composable
private fun RequestDetail(
    request: AdminTopupRequest,
    state: AuthUiState,
    model: AuthViewModel,
    text: Color,
    muted: Color,
) {
    val accent = MaterialTheme.colorScheme.primary
    val verification = request.verification
    // Per-request input state, reset whenever another request is shown (keyed on request.id).
    var acting by remember(request.id) { mutableStateOf<String?>(null) } // need_info | reject | null
    var actNote by remember(request.id) { mutableStateOf("") }
    var creditAmount by remember(request.id) { mutableStateOf("") }
    var confirmMismatch by remember(request.id) { mutableStateOf(false) }
    val typedAmount = parseMoney(creditAmount)
    val claimedAmount = parseMoney(request.claimedAmount ?: request.amount)
    // `compareTo` is used rather than `equals` because `BigDecimal.equals` also compares scale.
    // Typed "100.00" against a claimed "100" is not a mismatch. If either side fails to parse,
    // there is no mismatch and approve credits directly.
    val amountMismatch =
        typedAmount != null && claimedAmount != null && typedAmount.compareTo(claimedAmount) != 0
    val context = LocalContext.current
    // This is the exact string sent as the credited amount. `stripTrailingZeros` plus
    // `toPlainString` normalises the input: "100.50" becomes "100.5", and "1000" stays "1000"
    // rather than "1E+3".
    val typedDisplay = typedAmount?.stripTrailingZeros()?.toPlainString()
    // Loads the receipt bytes with the current admin token; null when there is no token.
    val loadReceipt = remember(model, request) {
        // `accessToken` is read each time the lambda runs, not when it is remembered, so a token
        // that changed since is still picked up. The lambda itself is rebuilt only when `model` or
        // `request` changes.
        suspend { model.accessToken?.let { token -> model.authRepository.topupReceipt(token, request.id) } }
    }
    val scroll = rememberScrollState()
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // A null request number is skipped, leaving only the status label.
        Text(
            listOfNotNull(request.requestNumber, statusLabel(request.status)).joinToString(" · "),
            modifier = Modifier.fillMaxWidth(), color = muted, fontSize = 13.sp,
            textAlign = TextAlign.Start,
        )
        Spacer(Modifier.height(10.dp))
        AmountComparison(request, verification, creditAmount, text, muted)

        Spacer(Modifier.height(18.dp))
        DetailSection("الزبون", text)
        DetailRow("الاسم", request.userName ?: "—", text, muted)
        DetailRow("الجوال", request.userPhone ?: "—", text, muted)
        DetailRow("أودع باسم", request.depositorName ?: "—", text, muted)
        // The customer's note row appears only when the note is non-blank.
        request.note?.takeIf { it.isNotBlank() }?.let { DetailRow("ملاحظته", it, text, muted) }

        Spacer(Modifier.height(18.dp))
        DetailSection("طريقة الإيداع وقت الطلب", text)
        DetailRow("الطريقة", request.methodName ?: "—", text, muted)
        DetailRow("الحساب", request.accountNumber ?: "—", text, muted)
        DetailRow("باسم", request.ownerName ?: "—", text, muted)

        Spacer(Modifier.height(18.dp))
        DetailSection("السند المرفق", text)
        // The receipt is fetched lazily through `loadReceipt`, using the request's id and stored
        // MIME type.
        ReceiptViewer(requestId = request.id, mimeType = request.receiptMimeType, loadBytes = loadReceipt)
        request.networkName?.let {
            Spacer(Modifier.height(6.dp))
            Text("أُرسل الطلب والزبون على شبكة: $it", color = muted, fontSize = 12.sp)
        }

        Spacer(Modifier.height(18.dp))
        DetailSection("ما قرأه النظام من السند", text)
        if (verification == null) {
            Text("لا توجد قراءة للسند.", color = muted, fontSize = 13.sp)
        } else {
            VerificationBody(verification, request, text, muted)
        }

        // Last error reported by the review actions.
        state.topupReviewError?.let { err ->
            Spacer(Modifier.height(14.dp))
            Text(
                err, color = MaterialTheme.colorScheme.error, fontSize = 14.sp, lineHeight = 22.sp,
                textAlign = TextAlign.Start, modifier = Modifier.fillMaxWidth(),
            )
        }

        Spacer(Modifier.height(22.dp))
        // Only "approved" and "rejected" hide the credit input and action buttons. Every other
        // status, including ones `statusLabel` does not know, keeps them available.
        val settled = request.status == "approved" || request.status == "rejected"
        if (!settled) {
            // What will ACTUALLY be credited — the number the moderator reads
            // off the receipt, never the number the customer typed.
            DetailSection("المبلغ الفعلي حسب السند", text)
            Text(
                "اقرأ المبلغ من صورة السند واكتبه هنا. هذا الرقم هو اللي يُضاف للزبون، مو الرقم اللي كتبه.",
                color = muted, fontSize = 13.sp, lineHeight = 21.sp, textAlign = TextAlign.Start,
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            )
            // The field keeps only digits and dots, capped at 12 characters. Input such as "1.2.3"
            // is accepted here but fails `parseMoney`, which leaves the approve button disabled.
            AppTextField(
                value = creditAmount,
                onValueChange = { raw ->
                    creditAmount = raw.filter { it.isDigit() || it == '.' }.take(12)
                },
                label = "المبلغ حسب السند (YER)",
                keyboardType = KeyboardType.Decimal,
            )
            // The warning quotes the claimed amount exactly as stored, not its parsed form.
            if (amountMismatch) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "تنبيه: يختلف عن اللي كتبه الزبون (${request.claimedAmount ?: request.amount}).",
                    color = MaterialTheme.colorScheme.error, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Start,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(12.dp))
            // A blocking verdict disables credit outright.
            val canCredit = !state.topupReviewActing &&
                (verification == null || !verification.blocked) &&
                typedAmount != null && typedAmount.signum() > 0
            // Approval is enabled only when no action is in flight, the verdict is not blocking,
            // and the typed amount is strictly positive. "0" or "0.00" has `signum` 0 and keeps it
            // disabled. On click, a mismatch opens the confirmation dialog instead of crediting.
            Button(
                onClick = {
                    if (amountMismatch) confirmMismatch = true
                    else creditRequest(typedDisplay, context, model, request)
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = canCredit,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent),
            ) {
                // While an action is in flight, the label is swapped for a small spinner and the
                // button stays disabled.
                if (state.topupReviewActing) {
                    CircularProgressIndicator(
                        Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.5.dp,
                    )
                } else {
                    Text(
                        if (typedDisplay != null) "اعتماد وإضافة $typedDisplay" else "اعتماد وإضافة الرصيد",
                        fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
            // This explains why the button is disabled when the verdict is blocking.
            if (verification != null && verification.blocked) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "لا يمكن الاعتماد: رقم هذا السند مستخدم في طلب معتمد سابقاً.",
                    color = MaterialTheme.colorScheme.error, fontSize = 13.sp, lineHeight = 21.sp,
                    textAlign = TextAlign.Start, modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each button opens the note dialog with an empty note. The mode string set here
                // is passed unchanged as the action to `actOnTopupRequest`.
                OutlinedButton(
                    onClick = { acting = "need_info"; actNote = "" },
                    modifier = Modifier.weight(1f),
                    enabled = !state.topupReviewActing,
                    shape = RoundedCornerShape(12.dp),
                ) { Text("يحتاج معلومات", fontWeight = FontWeight.Bold) }
                OutlinedButton(
                    onClick = { acting = "reject"; actNote = "" },
                    modifier = Modifier.weight(1f),
                    enabled = !state.topupReviewActing,
                    shape = RoundedCornerShape(12.dp),
                ) { Text("رفض", fontWeight = FontWeight.Bold) }
            }
        }

        Spacer(Modifier.height(30.dp))
    }

    // Confirming closes the dialog and then credits the same normalised `typedDisplay` that the
    // dialog quotes. Dismissing leaves the typed amount untouched.
    if (confirmMismatch) {
        AlertDialog(
            onDismissRequest = { confirmMismatch = false },
            title = { Text("المبلغ يختلف عن اللي كتبه الزبون", fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    "الزبون كتب ${request.claimedAmount ?: request.amount} وأنت أدخلت ${typedDisplay ?: ""}.\n" +
                        "اللي بينضاف لمحفظته هو ${typedDisplay ?: ""} فقط. تأكدت من السند؟",
                    lineHeight = 22.sp,
                )
            },
            confirmButton = {
                Button(onClick = {
                    confirmMismatch = false
                    creditRequest(typedDisplay, context, model, request)
                }) { Text("تأكدت، اعتماد $typedDisplay") }
            },
            dismissButton = {
                TextButton(onClick = { confirmMismatch = false }) { Text("رجوع") }
            },
        )
    }
    // Note dialog for need-info / reject; the note is sent to the customer.
    acting?.let { mode ->
        AlertDialog(
            onDismissRequest = { acting = null },
            title = { Text(if (mode == "reject") "سبب الرفض" else "ما المطلوب من الزبون؟") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("يصل هذا النص للزبون كما تكتبه.", color = muted, fontSize = 13.sp)
                    Spacer(Modifier.height(10.dp))
                    // The note is capped at 300 characters, so longer pasted text is cut off.
                    AppTextField(
                        value = actNote,
                        onValueChange = { actNote = it.take(300) },
                        label = "السبب",
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        acting = null
                        val cleaned = actNote.trim()
                        if (cleaned.isNotEmpty()) {
                            // `acting` is cleared before sending, so the dialog closes at once. A
                            // note that is blank after trimming is never sent, and the button is
                            // disabled for it as well.
                            model.actOnTopupRequest(request.id, mode, cleaned)
                        }
                    },
                    enabled = actNote.trim().isNotEmpty(),
                ) { Text("إرسال") }
            },
            dismissButton = {
                TextButton(onClick = { acting = null }) { Text("رجوع") }
            },
        )
    }
}

/**
 * Turns each read field into a three-state verdict. It is null when the field was not read, false
 * when that field's mismatch flag is present, and true otherwise.
 */
@Composable
private fun VerificationBody(
    verification: ReceiptVerification,
    @Suppress("UNUSED_PARAMETER") request: AdminTopupRequest,
    text: Color,
    muted: Color,
) {
    val flags = verification.flags
    // An unknown `readStatus` is shown as its raw code.
    val readLabel = when (verification.readStatus) {
        "ok" -> "قُرئ بالكامل"
        "partial" -> "قُرئ جزئياً"
        "unreadable" -> "تعذّرت القراءة"
        else -> verification.readStatus
    }
    // The confidence suffix is added only when confidence is present; for example, 87 appends a
    // "87%" suffix after the read label.
    val conf = verification.confidence?.let { " · ثقة $it%" } ?: ""
    DetailRow("قراءة السند", readLabel + conf, text, muted)
    VerdictRow("المبلغ", verification.amount ?: "—",
        if (verification.amount == null) null else "amount_mismatch" !in flags, text, muted)
    VerdictRow("الحساب المستلم", verification.receiverAccount ?: "—",
        if (verification.receiverAccount == null) null else "account_mismatch" !in flags, text, muted)
    VerdictRow("البنك", verification.bankName ?: "—",
        if (verification.bankName == null) null else "bank_mismatch" !in flags, text, muted)
    VerdictRow(
        "رقم السند", verification.reference ?: "لم يُقرأ",
        when {
            "duplicate_reference_approved" in flags -> false
            // An approved duplicate is checked first and always fails. A missing reference or a
            // duplicate that is still pending shows as neutral, not as a failure.
            verification.reference == null || "duplicate_reference_pending" in flags -> null
            else -> true
        },
        text, muted,
    )
    // Only the first 10 characters of the date are shown. The date counts as a match only when
    // neither `receipt_future` nor `receipt_old` is flagged.
    VerdictRow("التاريخ", verification.date?.take(10) ?: "—",
        if (verification.date == null) null else ("receipt_future" !in flags && "receipt_old" !in flags), text, muted)
    VerdictRow("المرسل", verification.depositorName ?: "—",
        if (verification.depositorName == null) null else "depositor_name_mismatch" !in flags, text, muted)
    // Every flag is listed with its readable label.
    if (flags.isNotEmpty()) {
        Spacer(Modifier.height(10.dp))
        // Flags are listed in the order they were received. Only `duplicate_reference_approved` is
        // drawn in the error color, matching the blocking message shown under the approve button.
        flags.forEach { flag ->
            Text(
                "• ${flagLabel(flag)}",
                color = if (flag == "duplicate_reference_approved") MaterialTheme.colorScheme.error else muted,
                fontSize = 13.sp, lineHeight = 21.sp,
                textAlign = TextAlign.Start, modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun DetailSection(label: String, textColor: Color) {
    Text(
        label, color = textColor, fontSize = 15.sp, fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Start,
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
    )
}

/**
 * The value goes at the start edge and the label is pushed to the end edge by the weighted spacer.
 * The value therefore leads in reading order in either layout direction.
 */
@Composable
private fun DetailRow(
    label: String,
    value: String,
    textColor: Color,
    muted: Color,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            value,
            color = textColor,
            fontSize = 14.sp, fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.weight(1f))
        Text(label, color = muted, fontSize = 13.sp)
    }
}

/**
 * `okValue` maps to three marks: true is a match in green, false is a mismatch in the error color,
 * and null is a muted dash.
 */
@Composable
private fun VerdictRow(label: String, value: String, okValue: Boolean?, text: Color, muted: Color) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val mark = when (okValue) { true -> "مطابق ✓"; false -> "غير مطابق ✕"; null -> "—" }
        val markColor = when (okValue) {
            true -> Color(0xFF18A75F); false -> MaterialTheme.colorScheme.error; null -> muted
        }
        Text(mark, color = markColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(10.dp))
        Text(value, color = text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.weight(1f))
        Text(label, color = muted, fontSize = 13.sp)
    }
}

/**
 * Any severity other than "red" or "amber", including an unknown one, gets the same color as
 * "green".
 */
private fun severityColor(severity: String): Color = when (severity) {
    "red" -> Color(0xFFD14343)
    "amber" -> Color(0xFFD9822B)
    else -> Color(0xFF18A75F)
}

/**
 * An unknown status is shown as its raw code.
 */
private fun statusLabel(status: String): String = when (status) {
    "pending" -> "بانتظار المراجعة"
    "approved" -> "تمت الإضافة"
    "rejected" -> "مرفوض"
    "needs_information" -> "مطلوب معلومات"
    "under_review" -> "قيد المراجعة"
    else -> status
}

// Verification flags in moderator language; unknown flags show the raw code.
private fun flagLabel(flag: String): String = when (flag) {
    "duplicate_file" -> "نفس الملف أُرسل سابقاً"
    "duplicate_reference_approved" -> "رقم السند مستخدم في طلب معتمد سابقاً"
    "duplicate_reference_pending" -> "رقم السند موجود في طلب آخر لم يُبت فيه"
    "account_mismatch" -> "الحساب المستلم في السند ليس حساب الإيداع"
    "bank_mismatch" -> "البنك في السند يخالف البنك المختار"
    "currency_mismatch" -> "العملة مختلفة"
    "amount_mismatch" -> "المبلغ في السند يخالف المبلغ المطلوب"
    "receipt_old" -> "السند قديم"
    "receipt_future" -> "تاريخ السند في المستقبل"
    "depositor_name_mismatch" -> "اسم المرسل يخالف الاسم الذي كتبه الزبون"
    "receiver_name_mismatch" -> "اسم المستلم يخالف اسم صاحب الحساب"
    "wrong_direction" -> "اتجاه العملية غير متوقع"
    "no_reference" -> "لا يوجد رقم سند مقروء"
    "low_confidence" -> "القراءة غير واضحة — يحتاج مراجعة"
    "unreadable" -> "تعذّرت قراءة السند تلقائياً"
    else -> flag
}

// Parses an amount leniently: trims whitespace and drops grouping commas;
// returns null when the result is empty or not a number.
private fun parseMoney(raw: String?): BigDecimal? {
    // For example, " 1,250.00 " becomes "1250.00" and parses to 1250.00. A null input becomes an
    // empty string and returns null, and "abc" also returns null.
    val cleaned = raw?.trim()?.replace(",", "").orEmpty()
    if (cleaned.isEmpty()) return null
    return cleaned.toBigDecimalOrNull()
}

/**
 * Shows the amount the customer claimed next to the amount read off the receipt,
 * outlined in the error color when the two differ. Approved requests also show
 * the amount that was credited.
 */
@Composable
private fun AmountComparison(
    request: AdminTopupRequest,
    verification: ReceiptVerification?,
    @Suppress("UNUSED_PARAMETER") typedAmount: String,
    text: Color,
    muted: Color,
) {
    // The claimed amount falls back to `request.amount` when `claimedAmount` is null. A mismatch
    // is flagged only when both the claimed amount and the receipt amount parse, so an unread
    // receipt keeps the primary-colored border.
    val claimed = request.claimedAmount ?: request.amount
    val fromReceipt = verification?.amount
    val claimedMoney = parseMoney(claimed)
    val receiptMoney = parseMoney(fromReceipt)
    val mismatch = claimedMoney != null && receiptMoney != null && claimedMoney.compareTo(receiptMoney) != 0
    val approved = request.status == "approved"
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        border = BorderStroke(
            1.dp,
            (if (mismatch) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
                .copy(alpha = 0.45f),
        ),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            DetailRow("المبلغ الذي كتبه الزبون", "$claimed YER", text, muted)
            DetailRow(
                "المبلغ المقروء من السند",
                if (fromReceipt != null) "$fromReceipt YER" else "لم يُقرأ",
                if (mismatch) MaterialTheme.colorScheme.error else text,
                muted,
            )
            // On approved requests `request.amount` holds the credited figure, so it is shown as a
            // third row.
            if (approved) {
                DetailRow(
                    "المبلغ الذي أُضيف",
                    "${request.amount} YER",
                    MaterialTheme.colorScheme.primary,
                    muted,
                )
            }
            if (mismatch) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "المبلغ في السند يختلف عمّا كتبه الزبون. اعتمد الرقم الموجود في السند فقط.",
                    color = MaterialTheme.colorScheme.error, fontSize = 13.sp, lineHeight = 21.sp,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Start,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Approves the request for the typed amount once the payment guard confirms it.
 */
private fun creditRequest(
    typedDisplay: String?,
    context: Context,
    model: AuthViewModel,
    request: AdminTopupRequest,
) {
    val amount = typedDisplay ?: return // button is only armed for a valid amount
    // `guardPayment` gets the approve call as its final callback, so nothing is credited unless
    // the guard invokes it. Guard errors go to `model.showError`. The amount sent is the
    // normalised `typedDisplay`, not the raw text in the field.
    guardPayment(
        context = context,
        onError = model::showError,
        title = "تأكيد إضافة الرصيد",
        detail = "إضافة $amount للزبون (كتب الزبون ${request.claimedAmount ?: request.amount})",
    ) { model.actOnTopupRequest(request.id, "approve", amount = amount) }
}
