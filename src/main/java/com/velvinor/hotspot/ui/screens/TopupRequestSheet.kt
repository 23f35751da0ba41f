/*
 * Shows one wallet top-up request in a full-screen dialog, keeps it current by polling the wallet
 * API through the view model, and lets the customer answer an information request, delete a
 * hideable request or message support. TopupRequestSheet keeps the request in local Compose state.
 * The polling loop, the reply action and the delete action write to that state or call onChanged
 * so the caller can reload its own list. StatusHero and StatusTimeline only render the status
 * string, using the same statusColor and statusWord mappings as the support message built by
 * openSupportWhatsapp. localStamp converts every server timestamp shown here to device-local
 * Arabic text.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloat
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velvinor.hotspot.data.model.WalletTopupRequest
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.HeroGlow
import com.velvinor.hotspot.ui.components.IshaarCard
import com.velvinor.hotspot.ui.components.dismissKeyboardOnTap
import com.velvinor.hotspot.ui.theme.Ishaar
import com.velvinor.hotspot.ui.theme.SuccessMark
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accent for approved requests and success notices, shared with other screens in the package.
 */
internal val Green = Color(0xFF1FA35C)

/**
 * Accent for every status that is still in progress. statusColor falls back to it for any status
 * string it does not recognise.
 */
private val Amber = Color(0xFFF2B01E)

/**
 * Accent for the rejected and needs_information statuses and for error notices, shared with other
 * screens in the package.
 */
internal val Red = Color(0xFFFF5C7A)

/**
 * Full-screen sheet for one wallet top-up request. Polls the request's status while it is open
 * and offers a WhatsApp shortcut to support.
 */
@Composable
fun TopupRequestSheet(
    initial: WalletTopupRequest,
    customerName: String?,
    viewModel: AuthViewModel,
    onClose: () -> Unit,
    onChanged: () -> Unit,
) {
    // Captured here so the reply action can read the picked receipt through the content resolver,
    // and so the support button can start an activity.
    val context = LocalContext.current
    // Bound to the composition, so an in-flight reply or delete is cancelled when the sheet leaves
    // the screen.
    val scope = rememberCoroutineScope()

    // The request as last fetched; starts from the given row.
    var current by remember { mutableStateOf(initial) }
    // The reply text is not cleared after a successful send; only the receipt is reset.
    var reply by remember { mutableStateOf("") }
    // Set only when the picker returns a non-null Uri, so cancelling the picker keeps any receipt
    // chosen earlier.
    var addedReceipt by remember { mutableStateOf<Uri?>(null) }
    // True while a reply upload is running. It disables the send button and swaps its label for a
    // spinner.
    var sending by remember { mutableStateOf(false) }
    // The Boolean picks the colour: true renders the text in Red, false in Green. Null hides the
    // line.
    var notice by remember { mutableStateOf<Pair<String, Boolean>?>(null) } // message, isError
    // Support WhatsApp number, for the support button.
    var whatsapp by remember { mutableStateOf<String?>(null) }
    // Shows the delete confirmation dialog, which is drawn outside the main Dialog.
    var confirmDelete by remember { mutableStateOf(false) }
    // Stamps "last updated" so the sheet visibly revalidates itself while it's open.
    var lastChecked by remember { mutableStateOf(System.currentTimeMillis()) }

    // Both effects are keyed on this id, so they restart only when a request with a different id
    // is passed in, not when `initial` merely changes content.
    val requestId = initial.id
    // One-off refresh on open. The two calls are wrapped separately, so a failed support lookup
    // cannot stop the request refresh, and a failure leaves the earlier value in place.
    LaunchedEffect(requestId) {
        // This first refresh does not touch lastChecked, so the "last updated" line keeps the time
        // the sheet was opened until the first poll succeeds.
        runCatching { viewModel.wallet.topupRequest(initial.id) }.onSuccess { current = it.topupRequest }
        runCatching { viewModel.wallet.supportContact() }.onSuccess { whatsapp = it.whatsapp }
    }
    // Revalidate while open: poll every 6 seconds until the request reaches a terminal status.
    LaunchedEffect(requestId) {
        // Each pass waits before it checks, so a request that is already approved or rejected
        // still costs one 6-second wait before the loop stops. Failed fetches are ignored and the
        // loop simply tries again on the next pass.
        while (true) {
            kotlinx.coroutines.delay(6_000)
            // `current` is read from state on every pass, so a status set by a poll or by the
            // reply action stops the loop on the next pass.
            if (current.status == "approved" || current.status == "rejected") break
            // Example: a request goes from under_review to approved. changed becomes true,
            // `current` is replaced, onChanged fires once, and the next pass breaks.
            runCatching { viewModel.wallet.topupRequest(initial.id) }.onSuccess {
                val newStatus = it.topupRequest.status
                // Compared before `current` is reassigned, because after that the old status is
                // gone.
                val changed = newStatus != current.status
                current = it.topupRequest
                lastChecked = System.currentTimeMillis()
                // The status changed — tell the parent to refresh.
                if (changed) onChanged()
            }
        }
    }

    // GetContent returns a content Uri, or null when the user backs out. Only the Uri is kept
    // here; the bytes are read later, when the reply is sent.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) addedReceipt = uri
    }

    // usePlatformDefaultWidth = false lets the dialog surface fill the whole screen instead of the
    // platform's narrow default width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // imePadding keeps the reply box and the send button above the keyboard inside the
        // full-screen dialog; dismissKeyboardOnTap hides the keyboard when tapping elsewhere.
        Surface(
            modifier = Modifier.fillMaxSize().imePadding().dismissKeyboardOnTap(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // The header row sits outside the weighted scroll column, so only the body scrolls.
            Column(Modifier.fillMaxSize()) {
                // Sticky header: the title and the close button stay outside the scroll.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "تفاصيل الطلب",
                        modifier = Modifier.weight(1f),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                    )
                    Icon(
                        Icons.Default.Close,
                        "إغلاق",
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surface)
                            .clickable(onClick = onClose)
                            .padding(8.dp),
                    )
                }

                // weight(1f) gives the scroll area all the height left under the header.
                // verticalScroll needs a bounded height to work, and the weight supplies it.
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Receives lastChecked, so every successful poll recomposes the "last updated"
                    // time even when the status is unchanged.
                    StatusHero(current, lastChecked)
                    StatusTimeline(current)
                    IshaarCard {
                        Text("بيانات الإيداع", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        InfoRow("المبلغ", "\u200F${current.amount} ريال")
                        InfoRow("طريقة الإيداع", current.paymentMethodName)
                        InfoRow("اسم المودع", current.depositorName)
                        // InfoRow skips null or blank values, so rows for missing fields are left
                        // out instead of drawn empty.
                        InfoRow("ملاحظة العميل", current.note)
                        InfoRow("تاريخ الطلب", current.createdAt.localStamp())
                    }

                    // The reply form appears only for this status. When a send succeeds, the
                    // status is set to under_review locally and the whole block disappears.
                    if (current.status == "needs_information") {
                        Surface(
                            Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(20.dp),
                            color = Red.copy(alpha = 0.12f),
                            border = BorderStroke(1.dp, Red.copy(alpha = 0.6f)),
                        ) {
                            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                Text("الإدارة تحتاج معلومات إضافية", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                                // The reason line is omitted when the admin gave no note.
                                current.adminNote?.let {
                                    Text("السبب: $it", fontSize = 13.sp, lineHeight = 20.sp, fontWeight = FontWeight.Bold)
                                }
                                Text(
                                    "أضف المطلوب أسفل الطلب الحالي، ثم أعد الإرسال للإدارة. إذا الإرفاق مطلوبا، ارفعه قبل الإرسال.",
                                    fontSize = 12.sp,
                                    lineHeight = 18.sp,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                )

                                // Example: a reply of only spaces with no receipt keeps the button
                                // disabled. Picking a receipt alone enables it, and sending
                                // disables it again until the upload ends.
                                val canSend = (reply.isNotBlank() || addedReceipt != null) && !sending
                                OutlinedTextField(
                                    value = reply,
                                    onValueChange = { reply = it },
                                    label = { Text("تأكيد المبلغ والتفاصيل المطلوبة") },
                                    modifier = Modifier.fillMaxWidth(),
                                    minLines = 3,
                                    shape = RoundedCornerShape(14.dp),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                                        unfocusedBorderColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f),
                                        cursorColor = MaterialTheme.colorScheme.primary,
                                    ),
                                )

                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    TextButton(onClick = { picker.launch("image/*") }) {
                                        Icon(Icons.Default.Image, null, Modifier.size(18.dp))
                                        Spacer(Modifier.width(6.dp))
                                        Text(if (addedReceipt == null) "إضافة إيصال معدل" else "تغيير الإيصال")
                                    }
                                    Spacer(Modifier.width(6.dp))
                                    Text(
                                        if (addedReceipt == null) "لاستقبال الإيصال المطلوب" else "تم اختيار الإيصال الجديد",
                                        fontSize = 12.sp,
                                        color = if (addedReceipt == null) Red else Green,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }

                                Button(
                                    onClick = {
                                        scope.launch {
                                            // Set inside the coroutine before any suspension, so a
                                            // second tap during the upload finds the button
                                            // already disabled.
                                            sending = true
                                            // Copied to a local value so a receipt picked during
                                            // the upload does not change what this send reads.
                                            val receipt = addedReceipt
                                            runCatching {
                                                // bytes is null when there is no receipt. When a
                                                // receipt exists, the file is read on the IO
                                                // dispatcher so the main thread does not block on
                                                // disk or provider access. If the stream cannot be
                                                // opened, an empty array is used.
                                                val bytes = receipt?.let {
                                                    withContext(Dispatchers.IO) {
                                                        context.contentResolver.openInputStream(it)
                                                            ?.use { stream -> stream.readBytes() }
                                                    } ?: ByteArray(0)
                                                }
                                                // The note goes with the receipt, when one was
                                                // added, in one reply.
                                                viewModel.wallet.replyTopupRequest(
                                                    current.id, reply.trim(), bytes,
                                                    "receipt.jpg", "image/jpeg",
                                                )
                                                // Local update so the hero, timeline and hidden form
                                                // respond at once, without waiting for the next
                                                // poll. The rejection reason is cleared so an old
                                                // reason does not show with the new status.
                                                current = current.copy(
                                                    status = "under_review",
                                                    statusLabel = "قيد المراجعة",
                                                    rejectionReason = null,
                                                )
                                                // Cleared only after a successful call. On failure
                                                // the picked receipt stays, so the user can retry
                                                // without picking it again.
                                                addedReceipt = null
                                                notice = "تم إرسال الرد — الإدارة تعيد مراجعة الطلب" to false
                                                onChanged()
                                            }.onFailure {
                                                // The exception's own message is shown when it has
                                                // one; otherwise a fixed fallback text is used.
                                                notice = (it.localizedMessage ?: "تعذر إرسال الرد") to true
                                            }
                                            // Runs after both success and failure, so the button
                                            // always becomes usable again. It is skipped only if
                                            // the scope is cancelled.
                                            sending = false
                                        }
                                    },
                                    enabled = canSend,
                                    modifier = Modifier.fillMaxWidth().height(48.dp),
                                    shape = RoundedCornerShape(14.dp),
                                ) {
                                    // The spinner uses the onPrimary colour so it stays visible on
                                    // the button's filled background.
                                    if (sending) CircularProgressIndicator(
                                        Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp,
                                    )
                                    else Text("إرسال ومتابعة الطلب", fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }

                    // One shared line for reply and delete results. A later action overwrites an
                    // earlier message.
                    notice?.let { (text, isError) ->
                        Text(text, color = if (isError) Red else Green)
                    }

                    // The request's history entries.
                    val history = current.timeline
                    // Written this way because timeline is nullable: a null list and an empty list
                    // both hide the card.
                    if (history?.isNotEmpty() == true) {
                        IshaarCard {
                            Text("سجل المتابعة", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(8.dp))
                            // Entries are drawn in the order the server sent them.
                            history.forEach { entry ->
                                Row(
                                    Modifier.padding(vertical = 6.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Column(Modifier.weight(1f)) {
                                        // The title falls back from label to type to an empty
                                        // string, so an entry with neither still takes up a row.
                                        Text(
                                            entry.label ?: entry.type ?: "",
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                        // Copied to a local value so the null check can smart-cast
                                        // it before use.
                                        val msg = entry.message
                                        if (!msg.isNullOrBlank()) {
                                            Text(msg, fontSize = 12.sp, lineHeight = 18.sp)
                                        }
                                    }
                                    // Missing or blank dates are left out. An unparseable date is
                                    // shown as the raw string by localStamp.
                                    val date = entry.createdAt
                                    if (!date.isNullOrBlank()) {
                                        Text(
                                            date.localStamp(),
                                            fontSize = 10.sp,
                                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // The WhatsApp button is the scroll's last child, so it keeps the bottom spacing.
                    OutlinedButton(
                        onClick = {
                            openSupportWhatsapp(
                                context = context,
                                number = whatsapp,
                                request = current,
                                name = customerName,
                            )
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("كلم الإدارة على واتساب") }
                    // A closed request can be removed from the list, after the confirmation below.
                    if (current.canHide) {
                        // Only sets the flag. The confirmation dialog is composed at the end of
                        // TopupRequestSheet, outside this Dialog.
                        TextButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth()) { TextButtonContent() }
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }

    // Composed as a sibling of the full-screen Dialog, so it opens as its own window on top of the
    // sheet.
    if (confirmDelete) {
        // Tapping outside the dialog or pressing back only clears the flag. No request is sent.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("حذف الطلب") },
            text = {
                Text(
                    "سيتم حذف طلب شحن الرصيد بالكامل، بما فيه الإرفاقات والملاحظات " +
                        "والسجل — لن تجده في قائمتك بعد الحذف. لا يمكن التراجع عن هذا الإجراء.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch {
                        // The flag is cleared before the call, so the dialog closes at once. A
                        // failure is reported through the notice line in the sheet.
                        runCatching { viewModel.wallet.hideTopupRequest(current.id) }
                            .onSuccess {
                                // Deleted server-side: refresh the parent and close the sheet.
                                onChanged()
                                // onChanged runs before onClose so the caller can reload while the
                                // sheet is closing.
                                onClose()
                            }
                            .onFailure {
                                notice = (it.localizedMessage ?: "تعذر حذف الطلب") to true
                            }
                    }
                }) {
                    // Red marks this action as destructive.
                    Text("حذف بالكامل", color = Red, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("تراجع") }
            },
        )
    }
}

/**
 * Terminal and blocking statuses get a fixed colour. Everything else, including unknown strings,
 * gets Amber. StatusHero and the last timeline step both use this mapping.
 */
private fun statusColor(status: String) = when (status) {
    "approved" -> Green
    "rejected", "needs_information" -> Red
    else -> Amber // pending, under_review
}

/** Gradient hero: big amount + live status line. */
@Composable
internal fun StatusHero(request: WalletTopupRequest, lastChecked: Long) {
    // done means a final outcome. It stops the dot pulsing and hides the auto-refresh line.
    val accent = statusColor(request.status)
    val done = request.status == "approved" || request.status == "rejected"

    // Clipped before the background is drawn, so the gradient and the glow follow the rounded
    // corners.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(Ishaar.HeroBrush),
    ) {
        // A soft glow behind the amount.
        HeroGlow(Modifier.matchParentSize())
        // Centres the success mark, the amount and the status pill in the hero.
        Column(
            Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only approved gets the mark. Rejected shows its outcome through the red dot and the
            // hint text.
            if (request.status == "approved") {
                // Approved requests get the success mark above the amount.
                SuccessMark(size = 64.dp, check = Color.White, glow = Green)
                Spacer(Modifier.height(10.dp))
            }
            // Starts with the same right-to-left mark as the amount row in the sheet.
            Text(
                "\u200F${request.amount} ريال",
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
            )
            // Fixed gap between the amount and the status pill.
            Spacer(Modifier.height(10.dp))
            // While the request can still change, the status dot pulses; once there's an outcome
            // it stays solid.
            val breathe = androidx.compose.animation.core.rememberInfiniteTransition(label = "live")
            // Example: the alpha fades from 1 to 0.25 over 800 ms, then back over 800 ms because
            // of Reverse, so one full pulse takes 1.6 s. The transition keeps running even when
            // done; its value is just ignored then.
            val dotAlpha by breathe.animateFloat(
                initialValue = 1f,
                targetValue = 0.25f,
                animationSpec = androidx.compose.animation.core.infiniteRepeatable(
                    animation = androidx.compose.animation.core.tween(800),
                    repeatMode = androidx.compose.animation.core.RepeatMode.Reverse,
                ),
                label = "dot",
            )
            // RoundedCornerShape(50) is a percentage, so the pill's ends are fully round at any
            // width.
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(Color.White)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot takes its colour from statusColor, and only its alpha is animated.
                Box(
                    Modifier.size(9.dp).background(
                        accent.copy(alpha = if (done) 1f else dotAlpha),
                        CircleShape,
                    ),
                )
                // Fixed gap between the status dot and its label.
                Spacer(Modifier.width(8.dp))
                // The pill text uses statusWord, so an unknown status shows the raw string.
                Text(
                    statusWord(request.status),
                    color = Color(0xFF12152A),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Shown only while polling can still change the status. SimpleDateFormat is created on
            // each recomposition, and the time is formatted in the Arabic locale with seconds, so
            // each poll shows a visible change.
            if (!done) {
                // Fixed gap above the auto-refresh line.
                Spacer(Modifier.height(8.dp))
                // Shows when the request was last checked.
                Text(
                    "تتحدث تلقائياً · آخر تحديث " +
                        java.text.SimpleDateFormat("h:mm:ss a", java.util.Locale("ar"))
                            .format(java.util.Date(lastChecked)),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                )
            }
        }
    }
    // This spacer and the hint are emitted after the Box into the caller's Column, so they take
    // part in its 14dp spacing too.
    Spacer(Modifier.height(12.dp))
    // needs_information falls back to a fixed text when the admin note is null. rejected adds the
    // reason only when there is one. Unknown statuses show the raw string.
    val hint = when (request.status) {
        "pending" -> "طلبك وصل للإدارة وبانتظار المراجعة. ما تحتاج تسوي شي، بنبلغك أول ما يتم."
        "under_review" -> "الإدارة تراجع طلبك الحين."
        "approved" -> "تم قبول الطلب وإضافة المبلغ إلى محفظتك."
        "needs_information" -> "الإدارة تحتاج معلومات إضافية: ${request.adminNote ?: "راجع الإدارة"}"
        "rejected" -> "تم رفض الطلب." +
            (request.rejectionReason?.let { " السبب: $it" } ?: "")
        else -> request.status
    }
    // The hint surface is tinted with the same accent as the dot at low alpha, so status and hint
    // read as one colour.
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = accent.copy(alpha = 0.14f),
    ) {
        // lineHeight 22sp leaves room for multi-line admin notes.
        Text(
            hint,
            Modifier.padding(14.dp),
            fontSize = 14.sp,
            lineHeight = 22.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Three-step timeline driven by the request's status. */
@Composable
internal fun StatusTimeline(request: WalletTopupRequest) {
    // Example: pending turns on step 1 only; under_review turns on steps 1 and 2;
    // needs_information, approved and rejected turn on all three.
    val status = request.status
    // A final outcome. It turns the last step on, together with needs_information.
    val finished = status == "approved" || status == "rejected"
    // Each Triple is title, subtitle and whether the step is reached. The first step is always
    // reached.
    val steps = listOf(
        Triple(
            "تم إرسال الطلب",
            request.createdAt.localStamp(),
            true,
        ),
        Triple(
            "قيد المراجعة",
            if (status == "pending") "بانتظار دوره" else "الإدارة اطلعت على الطلب",
            status != "pending" || finished,
        ),
        Triple(
            when (status) {
                "approved" -> "تم القبول وإضافة الرصيد"
                "rejected" -> "مرفوض"
                "needs_information" -> "مطلوب معلومات منك"
                else -> "القرار"
            },
            when (status) {
                "approved" -> "الرصيد في محفظتك الآن"
                "rejected" -> "تواصل معنا لو عندك استفسار"
                "needs_information" -> "أضف المطلوب بالأسفل"
                else -> "غالباً خلال دقائق"
            },
            finished || status == "needs_information",
        ),
    )
    // Every step is drawn inside one card.
    IshaarCard {
        // isCurrent marks the last reached step. Example: under_review gives reached flags true,
        // true, false, so step index 1 is bold. With all three reached, the last step is current.
        steps.forEachIndexed { idx, (title, subtitle, on) ->
            val isCurrent = on && (
                idx == steps.lastIndex || !steps[idx + 1].third
                )
            // Top alignment keeps each circle level with its title when the subtitle wraps.
            Row(verticalAlignment = Alignment.Top) {
                // The circle and its connector are stacked in one column, so the connector hangs
                // below its step.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Fixed-size circle for the step marker.
                    Box(
                        Modifier
                            .size(28.dp)
                            .background(
                                when {
                                    // An unreached step is grey. Only the decision step takes the
                                    // status colour, so rejected and needs_information turn it
                                    // red. Earlier reached steps stay green.
                                    !on -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)
                                    // Index 2 is the decision step, the last of the three in the
                                    // list.
                                    idx == 2 -> statusColor(status)
                                    else -> Green
                                },
                                CircleShape,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A reached step shows a check; an unreached step shows its 1-based
                        // number.
                        Text(
                            if (on) "✓" else "${idx + 1}",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // Every step except the last draws a connector. It turns green once the step
                    // below it is reached.
                    if (idx < steps.lastIndex) {
                        // The connector's colour follows the next step's reached flag, not this
                        // one's.
                        Box(
                            Modifier
                                .width(3.dp)
                                .height(34.dp)
                                .background(
                                    if (steps[idx + 1].third) Green
                                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f),
                                ),
                        )
                    }
                }
                // Fixed gap between the marker column and the text.
                Spacer(Modifier.width(12.dp))
                // The 3dp top padding roughly lines the title up with the centre of the 28dp
                // circle.
                Column(Modifier.padding(top = 3.dp)) {
                    // The current step is bold, and unreached steps are dimmed to 45% alpha.
                    Text(
                        title,
                        fontSize = 15.sp,
                        fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.SemiBold,
                        color = if (on) MaterialTheme.colorScheme.onSurface
                        else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                    )
                    // The subtitle is always drawn at reduced alpha.
                    Text(
                        subtitle,
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                    )
                }
            }
        }
    }
}

/**
 * A labelled row with a fixed-width label and a value that fills the rest of the row.
 */
@Composable
internal fun InfoRow(label: String, value: String?) {
    // Returning before anything is emitted leaves no empty row or spacing behind.
    if (value.isNullOrBlank()) return
    // Top alignment keeps the label on the first line of a wrapped value.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 110dp width lines up every label and value across rows.
        Text(
            label,
            modifier = Modifier.width(110.dp),
            fontSize = 14.sp,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
        )
        // weight(1f) lets long values wrap inside the remaining width.
        Text(value, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Expects an ISO-8601 timestamp with an offset, and converts it to the same instant in the
 * device's zone. Any parse failure returns the input unchanged, so the UI never throws on an
 * unexpected format.
 */
internal fun String.localStamp(): String = runCatching {
    java.time.OffsetDateTime.parse(this)
        .atZoneSameInstant(java.time.ZoneId.systemDefault())
        .format(java.time.format.DateTimeFormatter.ofPattern("d MMMM yyyy\u060C h:mm a", Locale("ar")))
}.getOrDefault(this)

/**
 * Human labels for the known statuses. Any other value passes through unchanged, in the hero pill
 * and in the WhatsApp text.
 */
private fun statusWord(status: String) = when (status) {
    "pending" -> "بانتظار المراجعة"
    "under_review" -> "قيد المراجعة"
    "needs_information" -> "مطلوب معلومات إضافية"
    "approved" -> "مقبول"
    "rejected" -> "مرفوض"
    else -> status
}

/**
 * Opens WhatsApp with the request's facts pre-filled.
 */
internal fun openSupportWhatsapp(
    context: Context,
    number: String?,
    request: WalletTopupRequest,
    name: String?,
) {
    // Everything except digits is removed, so spaces, a leading plus sign or dashes do not break
    // the link. A null number returns here with no feedback.
    val phone = number?.filter { it.isDigit() } ?: return
    // A number with no digits at all also returns silently.
    if (phone.isBlank()) return
    // appendLine for every line but the last, so the message does not end with a blank line.
    // Optional facts are left out when missing.
    val text = buildString {
        appendLine("السلام عليكم، استفسار عن طلب شحن رصيد:")
        request.requestNumber?.let { appendLine("رقم الطلب: $it") }
        appendLine("المبلغ: ${request.amount} ريال")
        if (!name.isNullOrBlank()) appendLine("الاسم: $name")
        if (!request.depositorName.isNullOrBlank()) appendLine("أودعت باسم: ${request.depositorName}")
        request.paymentMethodName?.let { appendLine("طريقة الإيداع: $it") }
        appendLine("حالة الطلب: ${statusWord(request.status)}")
        append("تاريخ الطلب: ${request.createdAt.localStamp()}")
    }
    // Uri.encode percent-encodes the Arabic text and the line breaks so they survive as one query
    // parameter.
    val url = "https://wa.me/$phone?text=" + Uri.encode(text)
    // NEW_TASK lets this start from a context that is not an Activity. runCatching swallows the
    // failure when nothing can open the link.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
