/*
 * Shows one platform user in a full-screen dialog built from folding sections, each drawn by one
 * of the section composables below, with the view model's error and notice under them. Per-user
 * state lives in AdminUserSheet: it is remembered with user.id as key, so opening another user
 * starts from blank fields, and it is handed down to the sections that read or write it. The
 * admin-rights and deletion checks are split: dangerContent only raises the confirmAdmin or
 * confirmDelete flag, and AdminUserSheet reads those flags and draws the matching AlertDialog.
 * Every confirmed action goes through AuthViewModel.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velvinor.hotspot.data.model.AccEntry
import com.velvinor.hotspot.data.model.PlatformDeviceKey
import com.velvinor.hotspot.data.model.PlatformUserDetailResult
import com.velvinor.hotspot.data.model.PlatformUserProfile
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.AppTextField
import kotlinx.coroutines.launch

/**
 * The open user's sheet over the users page: its sections (`AdminUserSheetContent`), the
 * console's messages under them, and the checks before a change of admin rights or a deletion.
 */
@Composable
fun AdminUserSheet(state: AuthUiState, viewModel: AuthViewModel, detail: PlatformUserDetailResult, brand: Color, text: Color, muted: Color) {
    // Each remember is keyed on user.id, so when detail switches to a different user all these
    // values reset instead of carrying over the last user's amount, note or password.
    val user = detail.user
    // Holds the key of the one expanded section. The empty string means every section is folded.
    val open = remember(user.id) { mutableStateOf("") }
    val amount = remember(user.id) { mutableStateOf("") }
    val note = remember(user.id) { mutableStateOf("") }
    val ledgerNetworkId = remember(user.id) { mutableStateOf<String?>(null) }
    // Starts true, so the money section opens on the credit side for each new user.
    val credit = remember(user.id) { mutableStateOf(true) }
    val newPassword = remember(user.id) { mutableStateOf("") }
    val confirmAdmin = remember(user.id) { mutableStateOf(false) }
    val confirmDelete = remember(user.id) { mutableStateOf(false) }
    // A null or blank full name falls back to the phone number, so the dialog titles always have a
    // name to show.
    val name = user.fullName?.takeIf { it.isNotBlank() } ?: user.phone
    // usePlatformDefaultWidth = false lifts the platform's dialog width limit, so the Surface
    // below can fill the whole screen.
    Dialog(onDismissRequest = { viewModel.closePlatformUser() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column {
                // weight(1f) gives the sections all the height the banners leave, which keeps the
                // error and notice pinned under the content instead of scrolling away with it.
                Box(Modifier.weight(1f)) {
                    // The call's result is invoked at once with (), and that draws the sections
                    // inside this box.
                    AdminUserSheetContent(
                        viewModel, user, name, detail, open, muted, amount, note, ledgerNetworkId, credit, brand, state, text,
                        newPassword, confirmAdmin, confirmDelete,
                    )()
                }
                Column(Modifier.padding(horizontal = 16.dp)) {
                    // The error and the notice are independent, so both banners can show together,
                    // with the error on top.
                    state.error?.let { AdminBanner(it, MaterialTheme.colorScheme.error) }
                    state.notice?.let { AdminBanner(it, brand) }
                }
            }
        }
        // Drawn inside the Dialog content, so the confirmation stacks above the sheet. The title,
        // the text and the value sent all come from the same user.platformAdmin, so the dialog
        // always asks for the opposite of the current right.
        if (confirmAdmin.value) {
            AlertDialog(
                onDismissRequest = { confirmAdmin.value = false },
                title = { Text(if (user.platformAdmin) "سحب صلاحية الإدارة؟" else "منح صلاحية الإدارة؟") },
                text = { Text(if (user.platformAdmin) "ما يقدر $name يفتح لوحة المنصة بعدها." else "$name يقدر يفتح لوحة المنصة ويتحكم في الأرصدة والشبكات.") },
                confirmButton = {
                    TextButton(onClick = {
                        confirmAdmin.value = false
                        viewModel.setPlatformUserAdmin(user.id, !user.platformAdmin)
                    }) { Text("تأكيد", color = MaterialTheme.colorScheme.error) }
                },
                dismissButton = { TextButton(onClick = { confirmAdmin.value = false }) { Text("إلغاء") } },
            )
        }
        // The flag is cleared before deletePlatformUser runs, so the confirmation closes on the
        // tap whatever the call does next.
        if (confirmDelete.value) {
            AlertDialog(
                onDismissRequest = { confirmDelete.value = false },
                title = { Text("حذف حساب $name؟") },
                text = { Text("تنتهي جلساته ولا يقدر يدخل بعدها. قيوده المالية تبقى في السجل.") },
                confirmButton = {
                    TextButton(onClick = {
                        confirmDelete.value = false
                        viewModel.deletePlatformUser(user.id)
                    }) { Text("حذف الحساب", color = MaterialTheme.colorScheme.error) }
                },
                dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("إلغاء") } },
            )
        }
    }
}

/** A folding section of the user sheet; the open one's [key] equals [open], and a tap on it folds it. */
@Composable
internal fun UserSection(
    key: String,
    open: String,
    title: String,
    subtitle: String,
    icon: ImageVector,
    onOpen: (String) -> Unit,
    danger: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // danger switches both the icon tint and the title colour to the error colour.
    val tone = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    // Expansion comes only from comparing keys, so at most one section is open. Example: with open
    // = "info", a tap on the "money" header calls onOpen("money"), which folds info and opens
    // money.
    val expanded = open == key
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column {
            // Tapping an expanded header sends "" and folds it. Tapping a folded one sends its own
            // key.
            Row(
                Modifier.fillMaxWidth().clickable { onOpen(if (expanded) "" else key) }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(tone.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
                    Icon(icon, null, tint = tone)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = if (danger) tone else Color.Unspecified)
                    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
                Icon(if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, null)
            }
            // The content is composed only while expanded, so state remembered inside it, such as
            // infoContent's name field, is dropped when the section folds.
            if (expanded) Column(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp), content = content)
        }
    }
}

/** One figure of the sheet's header: the value over its label. */
@Composable
internal fun UserHeroFigure(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Both lines are fixed white, so the figure needs a dark header behind it.
        Text(value, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        Text(label, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
    }
}

/** The wallet's account number, kept left to right inside Arabic text. */
@Composable
internal fun AccountNoChip(accountNo: String, color: Color, onDark: Boolean = false) {
    // U+2066 and U+2069 are the Unicode left-to-right isolate and pop-isolate marks. They keep the
    // number's digits in order inside the right-to-left label. onDark raises the tint from 0.1 to
    // 0.18 alpha.
    Text(
        "رقم الحساب \u2066$accountNo\u2069",
        Modifier.padding(top = 4.dp).clip(RoundedCornerShape(50)).background(color.copy(alpha = if (onDark) 0.18f else 0.1f))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold,
    )
}

/** A choice among a few (deposit or payment, the account charged): filled when [selected]. */
@Composable
internal fun LedgerDirectionButton(label: String, selected: Boolean, onClick: () -> Unit, color: Color, modifier: Modifier = Modifier) {
    // The clip sits before clickable, so the touch ripple stays inside the rounded corners. When
    // selected the fill takes the colour and the label turns white.
    Surface(
        modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) color else Color.Transparent,
        border = BorderStroke(1.dp, color),
    ) {
        Text(
            label, Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = if (selected) Color.White else color, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 1,
        )
    }
}

/**
 * Forwards its arguments to AdminUserSectionContent and invokes the result with this ColumnScope,
 * so the money controls lay out in the section's column.
 */
@Composable
internal fun ColumnScope.moneyContent(
    muted: Color,
    amount: MutableState<String>,
    note: MutableState<String>,
    viewModel: AuthViewModel,
    user: PlatformUserProfile,
    ledgerNetworkId: MutableState<String?>,
    credit: MutableState<Boolean>,
    brand: Color,
    state: AuthUiState,
) = AdminUserSectionContent(muted, amount, note, viewModel, user, ledgerNetworkId, credit, brand, state)(this)

/** Name, place, role and the networks the user owns. */
@Composable
internal fun infoContent(state: AuthUiState, viewModel: AuthViewModel, user: PlatformUserProfile, text: Color, muted: Color) {
    // The edited name starts from the stored full name, or from empty, and is kept per user until
    // the section folds.
    val name = remember(user.id) { mutableStateOf(user.fullName.orEmpty()) }
    // Runs once per user id, so the governorate picker below has its list.
    LaunchedEffect(user.id) { viewModel.loadGovernorates() }
    Text(
        "المكان الحالي: " + listOfNotNull(user.governorateName, user.districtName).joinToString(" · ").ifBlank { "غير محدد" },
        color = muted, fontSize = 13.sp,
    )
    Spacer(Modifier.height(8.dp))
    AppTextField(name.value, { name.value = it.take(60) }, "الاسم")
    Spacer(Modifier.height(8.dp))
    GovernorateDistrictPickers(state, viewModel)
    Spacer(Modifier.height(8.dp))
    // Blank picker selections are sent as null rather than as empty ids. The button stays disabled
    // while the name is blank.
    Button(
        onClick = {
            viewModel.updatePlatformUser(
                user.id, fullName = name.value,
                governorateId = state.selectedGovernorateId.ifBlank { null },
                districtId = state.selectedDistrictId.ifBlank { null },
            )
        },
        enabled = name.value.isNotBlank(),
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
    ) { Text("حفظ البيانات") }
    Spacer(Modifier.height(12.dp))
    Text("نوع الحساب", color = text, fontWeight = FontWeight.Bold, fontSize = 14.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The chip matches the role ignoring case and sends it upper-cased, so "network_admin"
        // goes out as "NETWORK_ADMIN". The highlight follows user.role, so it moves only once the
        // view model hands in an updated user.
        listOf("customer" to "عميل", "network_admin" to "صاحب شبكة").forEach { (role, label) ->
            FilterChip(
                selected = user.role.equals(role, ignoreCase = true),
                onClick = { viewModel.updatePlatformUser(user.id, role = role.uppercase()) },
                label = { Text(label) },
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    Text("الشبكات التي يملكها", color = text, fontWeight = FontWeight.Bold, fontSize = 14.sp)
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A network counts as owned when any membership carries its id. A tap sends the opposite
        // ownership.
        state.platformNetworks.forEach { net ->
            val owned = user.memberships.any { it.networkId == net.id }
            FilterChip(
                selected = owned,
                onClick = { viewModel.setPlatformUserNetworkOwnership(user.id, net.id, !owned) },
                label = { Text(net.name) },
            )
        }
    }
}

/** The password, the sessions and the payment devices. */
@Composable
internal fun securityContent(
    text: Color,
    newPassword: MutableState<String>,
    viewModel: AuthViewModel,
    user: PlatformUserProfile,
    detail: PlatformUserDetailResult,
    muted: Color,
) {
    // A non-null key means the remove-one dialog is open for that key. confirmReset does the same
    // for the reset-all dialog.
    val confirmOne = remember(user.id) { mutableStateOf<PlatformDeviceKey?>(null) }
    val confirmReset = remember(user.id) { mutableStateOf(false) }
    Text("آخر دخول: " + (adminAgo(user.lastLoginAt) ?: "لم يدخل بعد"), color = muted, fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))
    // Input is capped at 64 characters, and the button needs at least 8.
    AppTextField(newPassword.value, { newPassword.value = it.take(64) }, "كلمة مرور جديدة (8 أحرف على الأقل)")
    Spacer(Modifier.height(8.dp))
    // The field is cleared right after the call is issued, whatever its outcome.
    Button(
        onClick = {
            viewModel.setPlatformUserPassword(user.id, newPassword.value)
            newPassword.value = ""
        },
        enabled = newPassword.value.length >= 8,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
    ) { Text("تعيين كلمة المرور") }
    Spacer(Modifier.height(8.dp))
    OutlinedButton(onClick = { viewModel.revokePlatformUserSessions(user.id) }, modifier = Modifier.fillMaxWidth()) {
        Text("إنهاء كل جلساته")
    }
    Spacer(Modifier.height(12.dp))
    Text("أجهزة الدفع", color = text, fontWeight = FontWeight.Bold, fontSize = 14.sp)
    if (detail.deviceKeys.isEmpty()) Text("ما عنده جهاز دفع مسجّل.", color = muted, fontSize = 13.sp)
    detail.deviceKeys.forEach { key ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(key.deviceName ?: key.keyId, color = text, fontSize = 14.sp)
                // Any status other than "active" is shown with the pending label.
                Text(if (key.status == "active") "فعّال" else "بانتظار الموافقة", color = muted, fontSize = 12.sp)
            }
            TextButton(onClick = { confirmOne.value = key }) { Text("إزالة", color = MaterialTheme.colorScheme.error) }
        }
    }
    // The reset action appears only when there is at least one device key to clear.
    if (detail.deviceKeys.isNotEmpty()) {
        TextButton(onClick = { confirmReset.value = true }) { Text("تصفير كل الأجهزة", color = MaterialTheme.colorScheme.error) }
    }
    // The dialog buttons receive the confirm states, so they can close their own dialog.
    confirmOne.value?.let { key ->
        AlertDialog(
            onDismissRequest = { confirmOne.value = null },
            title = { Text("إزالة ${key.deviceName ?: "الجهاز"}؟") },
            text = { Text("يحتاج يسجّل الجهاز من جديد قبل ما يدفع منه.") },
            confirmButton = { AdminUserDeviceKeyRemoveButton(viewModel, user.id, key, confirmOne) },
            dismissButton = { AdminUserDeviceKeyDismissOneButton(confirmOne) },
        )
    }
    if (confirmReset.value) {
        AlertDialog(
            onDismissRequest = { confirmReset.value = false },
            title = { Text("تصفير كل أجهزة الدفع؟") },
            text = { Text("كل أجهزته تحتاج تسجيل من جديد قبل الدفع.") },
            confirmButton = { AdminUserDeviceKeysResetButton(viewModel, user.id, confirmReset) },
            dismissButton = { AdminUserDeviceKeysDismissButton(confirmReset) },
        )
    }
}

/**
 * Delegates the whole section to AdminUserTransferControls.
 */
@Composable
internal fun transfersContent(user: PlatformUserProfile, viewModel: AuthViewModel, text: Color, muted: Color) =
    AdminUserTransferControls(user, viewModel, text, muted)

/** The user's wallet entries by period and direction, a page at a time. */
@Composable
internal fun ledgerContent(viewModel: AuthViewModel, brand: Color, user: PlatformUserProfile, name: String) {
    val scope = rememberCoroutineScope()
    val loading = remember(user.id) { mutableStateOf(false) }
    val range = remember(user.id) { mutableStateOf(AccRange.Month) }
    val type = remember(user.id) { mutableStateOf("") }
    val page = remember(user.id) { mutableStateOf(0) }
    val direction = remember(user.id) { mutableStateOf("") }
    val entries = remember(user.id) { mutableStateListOf<AccEntry>() }
    // One suspend lambda serves both the first load and "load more", so both pass the same
    // filters, page and entry list.
    val load = suspend { loadUserLedgerPage(loading, range, viewModel.platformAdminRepository, user.id, type, page, direction, entries) }
    // Changing the user, the range or the direction clears the list and rewinds the page to 0
    // before loading, so entries from different filters never mix. A change also restarts the
    // effect, which cancels a first load still running.
    LaunchedEffect(user.id, range.value, direction.value) {
        entries.clear()
        page.value = 0
        load()
    }
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        AccRange.entries.forEach { r -> FilterChip(selected = range.value == r, onClick = { range.value = r }, label = { Text(r.title) }) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("" to "الكل", "credit" to "إيداع", "debit" to "صرف").forEach { (d, label) ->
            FilterChip(selected = direction.value == d, onClick = { direction.value = d }, label = { Text(label) })
        }
    }
    // Held back while loading, so the empty text never shows during a fetch.
    if (!loading.value && entries.isEmpty()) Text("ما في قيود على محفظة $name في هذه الفترة.", fontSize = 13.sp)
    entries.forEach { e ->
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Row {
                Text(e.typeLabel, Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                // Only "credit" gets a plus and green. Any other direction gets a minus sign and
                // the brand colour.
                Text((if (e.direction == "credit") "+" else "−") + adminMoney(e.amount), color = if (e.direction == "credit") Color(0xFF1C8A5A) else brand, fontWeight = FontWeight.Bold)
            }
            // listOfNotNull drops a missing network name or note, so no empty " · " segments
            // appear.
            Text(
                listOfNotNull("الرصيد بعده ${adminMoney(e.balanceAfter)}", e.networkName, e.note).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
            )
        }
    }
    // More is offered only while the count is a non-zero multiple of 50. Example: 100 entries
    // shows the button, 73 hides it. An exact final page of 50 still shows it.
    if (entries.isNotEmpty() && entries.size % 50 == 0) {
        TextButton(onClick = { scope.launch { load() } }, enabled = !loading.value) { Text("تحميل المزيد") }
    }
}

/** The account's activity: the live log's user panel. */
@Composable
internal fun activityContent(viewModel: AuthViewModel, user: PlatformUserProfile) {
    // The section holds no state of its own. UserActivityPanel loads and shows everything from the
    // user id.
    UserActivityPanel(viewModel, user.id)
}

@Composable
internal fun cardsContent(detail: PlatformUserDetailResult, text: Color, muted: Color) {
    // Usernames are wrapped in left-to-right isolates like the account number. Only "active" is
    // translated; any other status shows as raw text.
    detail.cards.forEach { card ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("\u2066${card.username}\u2069", color = text, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                card.networkName?.let { Text(it, color = muted, fontSize = 12.sp) }
            }
            AdminPill(if (card.status == "active") "فعّال" else card.status, muted)
        }
    }
}

/** Admin rights and deletion: each asks first (the sheet's checks). */
@Composable
internal fun dangerContent(confirmAdmin: MutableState<Boolean>, confirmDelete: MutableState<Boolean>, muted: Color, user: PlatformUserProfile) {
    // Both buttons only raise a flag. AdminUserSheet draws the confirmation, so nothing changes
    // without a second tap.
    Text("هذه الإجراءات تغيّر ما يقدر الحساب يفعله أو تنهيه.", color = muted, fontSize = 12.5.sp)
    Spacer(Modifier.height(8.dp))
    OutlinedButton(onClick = { confirmAdmin.value = true }, modifier = Modifier.fillMaxWidth()) {
        Text(if (user.platformAdmin) "سحب صلاحية الإدارة" else "منح صلاحية الإدارة")
    }
    Spacer(Modifier.height(8.dp))
    // Filled with the error colour to set deletion apart from the outlined admin-rights button
    // above it.
    Button(
        onClick = { confirmDelete.value = true },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
    ) { Text("حذف الحساب") }
}
