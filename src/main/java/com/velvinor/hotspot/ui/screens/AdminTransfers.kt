/*
 * Admin screens for wallet-to-wallet transfers, built with Jetpack Compose. AdminTransfersCard
 * loads the platform transfer settings and recent transfers through viewModel.account each time
 * its reload counter changes. It shows the settings as switches that save at once and number
 * fields saved together by one button, and lists transfers that open a details dialog and then a
 * reverse dialog that asks for a reason. AdminUserTransferControls does the same for one account's
 * block switch and private daily limit. Every server write runs in a coroutine and reports through
 * viewModel.showSuccess or showError, and on success the screen shows the values the server
 * returns, not the typed ones.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.PlatformUserProfile
import com.velvinor.hotspot.data.model.TransferSettingsAdmin
import com.velvinor.hotspot.data.model.WalletTransferInfo
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// بطاقة «التحويل بين المحافظ»: الإعدادات العامة + مراقبة التحويلات + عكس قيد.
@Composable
fun AdminTransfersCard(viewModel: AuthViewModel, accent: Color) {
    val scope = rememberCoroutineScope()
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    // Kept as a MutableState, not only delegated, because it is passed to
    // SaveTransferSettingsAction. Null means either still loading or failed, and settingsFailed
    // tells the two apart.
    val settingsState = remember { mutableStateOf<TransferSettingsAdmin?>(null) }
    var s by settingsState
    var transfers by remember { mutableStateOf<List<WalletTransferInfo>>(emptyList()) }
    var q by remember { mutableStateOf("") }
    // Each change restarts the LaunchedEffect below. The retry button and the search button bump
    // it, and reloadState is also handed to ConfirmReverseTransferButton.
    val reloadState = remember { mutableStateOf(0) }
    var reloadKey by reloadState
    // A non-null reversing opens the reverse dialog and a non-null selected opens the details
    // dialog. Both are held as states so the button helpers can set them.
    val reversingState = remember { mutableStateOf<WalletTransferInfo?>(null) }
    var reversing by reversingState
    val selectedState = remember { mutableStateOf<WalletTransferInfo?>(null) }
    var selected by selectedState
    var settingsFailed by remember { mutableStateOf(false) }

    LaunchedEffect(reloadKey) {
        // Each call has its own runCatching, so the settings and the list fail independently. If
        // settings fail, s stays null and the card shows an error with a retry button.
        settingsFailed = false
        // settingsFailed was cleared just above, so during a retry the card shows the loading
        // text, not the error, until this call returns.
        val settingsResult = runCatching { viewModel.account.adminTransferSettings() }
        settingsFailed = settingsResult.isFailure
        s = settingsResult.getOrNull()
        // The list uses q as it is when the effect starts, so typing alone never refetches. Only
        // the search button's reloadKey bump does. A failed fetch yields an empty list, which
        // shows as the no-transfers text.
        transfers = runCatching { viewModel.account.adminTransfers(q) }.getOrNull()?.transfers ?: emptyList()
    }

    // Used by the two switches with a one-key body. On success s is replaced by the server's copy,
    // so a switch flips only after the server answers and stays put on failure. The new s also
    // rebuilds the field states below.
    fun save(body: Map<String, Any>) {
        scope.launch {
            runCatching { viewModel.account.adminUpdateTransferSettings(body) }
                .onSuccess { s = it; viewModel.showSuccess("تم حفظ إعدادات التحويل.") }
                .onFailure { viewModel.showError(msg(it, "تعذر الحفظ.")) }
        }
    }

    // Keyed on s, so any new settings object recreates all seven field states from the server
    // values. For example, typing 5 into the minimum field and then flipping a switch, or pressing
    // search, refills the field with the stored value and drops the unsaved 5.
    val minAmount = remember(s) { mutableStateOf(s?.minAmount?.num() ?: "") }
    val dailyLimit = remember(s) { mutableStateOf(s?.dailyLimit?.num() ?: "") }
    val dailyCount = remember(s) { mutableStateOf(s?.dailyCount?.toString() ?: "") }
    val newLimit = remember(s) { mutableStateOf(s?.newAccountLimit?.num() ?: "") }
    val newDays = remember(s) { mutableStateOf(s?.newAccountDays?.toString() ?: "") }
    val feeFixed = remember(s) { mutableStateOf(s?.feeFixed?.num() ?: "") }
    val feePct = remember(s) { mutableStateOf(s?.feePercent?.num() ?: "") }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, accent.copy(alpha = 0.15f), RoundedCornerShape(22.dp))
            .padding(16.dp)
    ) {
        Text("التحويل بين المحافظ", fontWeight = FontWeight.ExtraBold, fontSize = 17.sp)
        Text(
            "الحدود العامة. لحساب معيّن افتحه من «المستخدمون» ← التحويل.",
            color = muted, fontSize = 12.5.sp,
        )

        // A local copy allows the smart cast, which the delegated var s does not permit.
        val cur = s
        if (cur == null) {
            if (settingsFailed) {
                Text("تعذر تحميل الإعدادات.", color = muted, modifier = Modifier.padding(12.dp))
                TextButton(onClick = { reloadKey++ }) { Text("إعادة المحاولة") }
            } else {
                Text("جاري التحميل…", color = muted, modifier = Modifier.padding(12.dp))
            }
        } else {
            Spacer(Modifier.height(10.dp))
            // The switch shows cur.transfersEnabled, so its position follows the last settings
            // from the server, not the tap.
            ToggleRow("التحويل مفعّل", "إيقافه يوقف كل التحويلات فوراً", cur.transfersEnabled) {
                save(mapOf("transfers_enabled" to it))
            }
            ToggleRow(
                "الرمز الشخصي إلزامي لكل العمليات المالية",
                "فعّله بعد ما ينزل التحديث للجميع — النسخ القديمة ما تقدر تشتري بدونه",
                cur.pinRequiredAll,
            ) { save(mapOf("pin_required_all" to it)) }

            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                NumField("أقل تحويل", minAmount.value, Modifier.weight(1f)) { minAmount.value = it }
                NumField("الحد اليومي", dailyLimit.value, Modifier.weight(1f)) { dailyLimit.value = it }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                NumField("عدد التحويلات باليوم", dailyCount.value, Modifier.weight(1f)) { dailyCount.value = it }
                NumField("حد الحساب الجديد", newLimit.value, Modifier.weight(1f)) { newLimit.value = it }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                NumField("الحساب جديد لمدة (يوم)", newDays.value, Modifier.weight(1f)) { newDays.value = it }
                NumField("رسوم ثابتة", feeFixed.value, Modifier.weight(1f)) { feeFixed.value = it }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                NumField("رسوم نسبة %", feePct.value, Modifier.weight(1f)) { feePct.value = it }
                Spacer(Modifier.weight(1f))
            }
            Spacer(Modifier.height(8.dp))
            // The click handler is built from the seven field states, the coroutine scope, the
            // view model and settingsState.
            Button(
                onClick = SaveTransferSettingsAction(
                    minAmount, dailyLimit, dailyCount, newLimit, newDays, feeFixed, feePct, scope, viewModel, settingsState,
                ),
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
            ) { Text("حفظ التغييرات") }

            // مراقبة التحويلات الأخيرة + عكس قيد بسبب
            Spacer(Modifier.height(18.dp))
            Text("آخر التحويلات", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The query is capped at 40 characters and takes effect only when the search
                // button bumps reloadKey.
                OutlinedTextField(
                    value = q,
                    onValueChange = { q = it.take(40) },
                    placeholder = { Text("بحث باسم/رقم حساب/رقم عملية") },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier.weight(1f),
                )
                // Bumping reloadKey refetches the settings as well as the list, so a search also
                // resets any unsaved number fields.
                TextButton(onClick = { reloadKey++ }) { Text("بحث") }
            }

            // This part sits inside the non-null branch, so the list appears only while settings
            // are loaded.
            if (transfers.isEmpty()) {
                Text("ما فيه تحويلات.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(8.dp))
            }
            transfers.forEach { t ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { selected = t }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "${t.fromName ?: "—"} إلى ${t.toName ?: "—"}",
                            fontWeight = FontWeight.SemiBold, fontSize = 13.5.sp, maxLines = 1,
                        )
                        // take(16) plus replace turns an ISO timestamp such as YYYY-MM-DDTHH:MM:SS
                        // into YYYY-MM-DD HH:MM. A status of "reversed" adds the reversed suffix
                        // and the red colour.
                        Text(
                            "${t.transferNo} · ${t.createdAt.take(16).replace('T', ' ')}" +
                                if (t.status == "reversed") " · معكوسة" else "",
                            color = if (t.status == "reversed") Color(0xFFE5395F) else muted,
                            fontSize = 11.5.sp,
                        )
                    }
                    // The Unicode isolate marks U+2066 and U+2069 keep the amount laid out left to
                    // right inside the right-to-left Arabic text.
                    Text("\u2066${riyal(t.amount)}\u2069", color = accent, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
    }

    // تفاصيل التحويل + عكس
    selected?.let { t ->
        AlertDialog(
            onDismissRequest = { selected = null },
            title = { Text("التحويل ${t.transferNo}", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column {
                    // Account numbers are wrapped in the same isolate marks so their digits are
                    // not reordered by the surrounding Arabic.
                    Text("من: ${t.fromName ?: "—"} (\u2066${t.fromAccountNo}\u2069)")
                    Text("إلى: ${t.toName ?: "—"} (\u2066${t.toAccountNo}\u2069)")
                    // The network, note and reverse reason lines appear only when those fields are
                    // non-null.
                    if (t.toNetworkName != null) Text("الشبكة: ${t.toNetworkName}")
                    Text("المبلغ: \u2066${riyal(t.amount)}\u2069 · الرسوم: \u2066${riyal(t.fee)}\u2069")
                    if (t.note != null) Text("البيان: ${t.note}")
                    Text("الوقت: ${t.createdAt}")
                    if (t.reverseReason != null) Text("سبب العكس: ${t.reverseReason}", color = Color(0xFFE5395F))
                }
            },
            confirmButton = { ReverseTransferButton(t, reversingState, selectedState) },
            dismissButton = { TextButton(onClick = { selected = null }) { Text("إغلاق") } },
        )
    }

    // reasonState is remembered inside this let, so it leaves composition when reversing becomes
    // null, and the next reverse dialog starts with an empty reason.
    reversing?.let { t ->
        val reasonState = remember { mutableStateOf("") }
        var reason by reasonState
        AlertDialog(
            onDismissRequest = { reversing = null },
            title = { Text("عكس التحويل ${t.transferNo}", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column {
                    Text(
                        "بيرجع \u2066${riyal(t.amount)}\u2069 من ${t.toName ?: "المستلم"} إلى ${t.fromName ?: "المحوّل"}. لازم رصيد المستلم يكفي. ما ينحذف شي، يتسجل قيد عكسي.",
                        lineHeight = 20.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    // The reason may span several lines and is capped at 200 characters.
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { reason = it.take(200) },
                        label = { Text("سبب العكس") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = false,
                    )
                }
            },
            confirmButton = { ConfirmReverseTransferButton(scope, viewModel, t, reasonState, reversingState, reloadState) },
            dismissButton = { TextButton(onClick = { reversing = null }) { Text("إلغاء") } },
        )
    }
}

// أدوات تحويل لحساب معيّن
@Composable
fun AdminUserTransferControls(
    user: PlatformUserProfile, viewModel: AuthViewModel, textColor: Color, mutedColor: Color,
) {
    val scope = rememberCoroutineScope()
    // Both states are keyed on user.id, so opening another account resets them from that profile
    // instead of keeping the previous account's values.
    var blocked by remember(user.id) { mutableStateOf(user.transfersBlocked) }
    var limitText by remember(user.id) {
        mutableStateOf(user.transferDailyLimit?.num() ?: "")
    }

    // Each call sends only the key it changes. On success the switch and the limit field take the
    // server's returned values, so a limit stored in another form is redisplayed through num.
    fun send(body: Map<String, Any>) {
        scope.launch {
            runCatching { viewModel.account.adminUserTransferControls(user.id, body) }
                .onSuccess {
                    blocked = it.transfersBlocked
                    limitText = it.transferDailyLimit?.num() ?: ""
                    viewModel.showSuccess("تم الحفظ.")
                }
                .onFailure { viewModel.showError(msg(it, "تعذر الحفظ.")) }
        }
    }

    // There is no wrapping layout here, so these items go straight into the caller's container,
    // which arranges them.
    Text("رقم الحساب: \u2066${user.accountNo ?: "—"}\u2069", color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    ToggleRow("إيقاف التحويل من هذا الحساب", "يقدر يستلم، بس ما يقدر يحوّل", blocked) {
        send(mapOf("blocked" to it))
    }
    NumField("حد يومي خاص (فاضي = حد المنصة)", limitText, Modifier.fillMaxWidth()) { limitText = it }
    Spacer(Modifier.height(6.dp))
    // A blank field sends an empty string for daily_limit, and the button label then reads as a
    // return to the platform limit.
    Button(
        onClick = { send(mapOf("daily_limit" to limitText.ifBlank { "" })) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
    ) { Text(if (limitText.isBlank()) "رجوع لحد المنصة" else "حفظ الحد الخاص") }
    Text("الحد الخاص يتقدم على حد المنصة وحد الحسابات الجديدة.",
        color = mutedColor, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
}

// صف تبديل بعنوان ووصف
@Composable
private fun ToggleRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The weighted text column takes the spare width, which pins the switch to the row's end
    // whatever the text length.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 12.sp)
        }
        Spacer(Modifier.width(8.dp))
        // The switch is controlled: it draws only checked, so a tap shows no change until the
        // caller updates that value.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

// حقل رقمي يقبل الأرقام والنقطة فقط
@Composable
private fun NumField(label: String, value: String, modifier: Modifier, onChange: (String) -> Unit) {
    // Each edit keeps only digits and dots, then the first 12 characters. For example, "1,5a.2"
    // becomes "15.2" before onChange sees it.
    OutlinedTextField(
        value = value,
        onValueChange = { v -> onChange(v.filter { it.isDigit() || it == '.' }.take(12)) },
        label = { Text(label, fontSize = 12.sp) },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = modifier.padding(vertical = 3.dp),
    )
}

// يطلع رسالة الخطأ من ApiException وإلا النص البديل (مشتركة)
internal fun msg(e: Throwable, fallback: String): String =
    (e as? ApiException)?.message?.takeIf { it.isNotBlank() } ?: fallback

/**
 * Both msg functions compile to a static msg(Throwable, String) in the same file class. Renaming
 * this one for the JVM avoids the signature clash.
 */
@JvmName("msgOf")
internal fun Throwable.msg(fallback: String): String = msg(this, fallback)

// The labels of the transfer dialog's reverse and confirm buttons.
@Composable
internal fun ReverseTransferLabel() = Text("عكس التحويل")

@Composable
internal fun ConfirmReverseTransferLabel() = Text("تأكيد العكس")

/**
 * The settings' save: sends the seven fields' raw strings, empty ones included (parsing and
 * validation are left to the server), and puts the server's stored settings in [settings].
 */
internal fun adminTransfersScreenAction(
    minAmount: MutableState<*>, dailyLimit: MutableState<*>, dailyCount: MutableState<*>, newLimit: MutableState<*>,
    newDays: MutableState<*>, feeFixed: MutableState<*>, feePct: MutableState<*>,
    scope: CoroutineScope, viewModel: AuthViewModel, settings: MutableState<*>,
) {
    // The field values are read once, at click time, so edits typed while the request is in flight
    // are not sent.
    val body = mapOf(
        "min_amount" to minAmount.value, "daily_limit" to dailyLimit.value, "daily_count" to dailyCount.value,
        "new_account_limit" to newLimit.value, "new_account_days" to newDays.value, "fee_fixed" to feeFixed.value,
        "fee_percent" to feePct.value,
    )
    scope.launch {
        runCatching { viewModel.account.adminUpdateTransferSettings(body) }
            .onSuccess {
                // settings is star-projected and cannot be written without this cast. The cast is
                // unchecked, so callers must pass a MutableState<TransferSettingsAdmin?>.
                @Suppress("UNCHECKED_CAST")
                (settings as MutableState<TransferSettingsAdmin?>).value = it
                viewModel.showSuccess("تم حفظ إعدادات التحويل.")
            }
            .onFailure { viewModel.showError(msg(it, "تعذر الحفظ.")) }
    }
}

// يحوّل الرقم لنص نظيف (10 لا 10.0) لحقول الإدخال
private fun Double.num(): String = if (this % 1.0 == 0.0) this.toLong().toString() else this.toString()
