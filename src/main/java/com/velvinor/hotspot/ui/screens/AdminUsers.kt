/*
 * Lists the platform's accounts for an admin and opens a detail sheet for the one tapped. The
 * list, the search text, the chosen governorate and the selected user all come from `state`, and
 * every input goes back through the view model, which updates that state. Tapping a row calls
 * `openPlatformUser`; the sheet then appears once `platformSelectedUser` is set. A separate dialog
 * collects a new account's fields and passes them to the caller.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.AppTextField

/** The platform's accounts, searched by phone, name or account number; a tap opens one's sheet. */
@Composable
fun AdminUsers(state: AuthUiState, viewModel: AuthViewModel, brand: Color, text: Color, muted: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The field shows `state.platformUserQuery`, not local state, so typed text appears only
        // after the view model stores it.
        AppTextField(state.platformUserQuery, { viewModel.loadPlatformUsers(it) }, "بحث برقم الجوال أو الاسم أو رقم الحساب")
        // The governorates load once for the filter by place.
        LaunchedEffect(Unit) { AdminLocationFilterEffect(viewModel)(this) }
        // The leading option has an empty id, so choosing "all governorates" calls the filter with
        // `""`. A blank stored name shows as no selection, and the picker stays disabled until
        // governorates have loaded.
        LocationPickerField(
            label = "المحافظة",
            selectedName = state.platformGovernorateName.ifBlank { null },
            enabled = state.governorates.isNotEmpty(),
            options = listOf(LocationOption("", "كل المحافظات")) + state.governorates.map { LocationOption(it.id, it.name) },
            onSelect = { viewModel.filterPlatformUsersByGovernorate(it.id, it.name) },
        )
        state.platformUsers.forEach { user ->
            Surface(
                Modifier.fillMaxWidth().clickable { viewModel.openPlatformUser(user.id) },
                shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // An account with no full name is titled by its phone number.
                        Text(user.fullName ?: user.phone, Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        if (user.platformAdmin) Text("مشرف المنصة", color = brand, fontSize = 12.sp)
                    }
                    // The account number is appended only when present, for example "phone ·
                    // number".
                    Text(user.phone + (user.accountNo?.let { " · $it" } ?: ""), color = muted, fontSize = 13.sp)
                    // The balance line is omitted when `balance` is null. A null currency still
                    // leaves a trailing space.
                    user.balance?.let { Text("الرصيد: $it ${user.currency ?: ""}", color = text, fontSize = 13.sp) }
                }
            }
        }
    }
    // The sheet is composed after the column, so it draws above the list.
    state.platformSelectedUser?.let { AdminUserSheet(state, viewModel, it, brand, text, muted) }
}

/** The new account's form: phone, name, password, and whether it may create networks. */
@Composable
fun AdminCreateUserDialog(brand: Color, onDismiss: () -> Unit, onCreate: (String, String, String, Boolean) -> Unit) {
    val phone = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val owner = remember { mutableStateOf(false) }
    // The confirm button does not close the dialog, so the caller's `onCreate` decides when it
    // goes away. Its arguments are phone, password, name and then owner. Only the phone (at least
    // 9 characters) and password (at least 8) are checked, so the name may be empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("حساب جديد") },
        text = { AdminCreateUserDialogContent(phone, name, password, owner)() },
        confirmButton = {
            TextButton(
                onClick = { onCreate(phone.value, password.value, name.value, owner.value) },
                enabled = phone.value.length >= 9 && password.value.length >= 8,
            ) { Text("إنشاء", color = brand) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
    )
}
