/*
 * Builds the owner's package console from AuthUiState plus three pieces of local UI state: whether
 * the new-package form is open, which package id has its edit form open, and which package awaits
 * delete confirmation. Card generation is a state in the view model. Its Form stage is drawn
 * inline above the list, while its Loading and Done stages are drawn as a dialog. The import
 * dialog appears whenever the state names an import target. After a sale toggle, a threshold save,
 * a confirmed delete or closing a finished generation, changed is invoked so the caller can reload
 * stock.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.data.model.MarketplacePackage
import com.velvinor.hotspot.data.model.OwnerStockPackage
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.CardGenerationState
import com.velvinor.hotspot.ui.screens.owner.OCard
import com.velvinor.hotspot.ui.screens.owner.ORed
import com.velvinor.hotspot.ui.screens.owner.OSection
import com.velvinor.hotspot.ui.screens.owner.oCount
import com.velvinor.hotspot.ui.screens.owner.oMoney
import kotlinx.coroutines.launch

/**
 * The owner's packages: each with its price, stock and sale state, put on or off sale, cards
 * generated on the router for it (saved as text or Excel through [onSaveText] / [onSaveExcel], which
 * take the file's name without its extension) or imported from a file picked through [onPickText],
 * [onPickXlsx] or [onPickPdf]; a package edited, given its own low-stock threshold or deleted; and
 * a new package. [changed] is told when the stock changed.
 */
@Composable
fun PackagesManagementBody(
    state: AuthUiState,
    viewModel: AuthViewModel,
    stock: Map<String, OwnerStockPackage>,
    changed: () -> Unit,
    onPickText: () -> Unit,
    onPickXlsx: () -> Unit,
    onPickPdf: () -> Unit,
    onSaveText: (String) -> Unit,
    onSaveExcel: (String) -> Unit,
) {
    // This scope belongs to the composition, so a launched sale or threshold update is cancelled
    // if this body leaves composition.
    val scope = rememberCoroutineScope()
    val creating = remember { mutableStateOf(false) }
    // Holds one id, so at most one package shows its edit form. Tapping edit on another package
    // moves the form there.
    val editing = remember { mutableStateOf<String?>(null) }
    // A non-null value shows the confirmation dialog for that package.
    val deleting = remember { mutableStateOf<MarketplacePackage?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The section's action only sets the flag, so tapping it while the form is open leaves the
        // form as it is.
        OSection("الباقات", "باقة جديدة") { creating.value = true }
        // The form's fields are remembered inside this conditional. Closing the form discards
        // them, and reopening it starts empty.
        if (creating.value) NewPackageForm(viewModel, creating)
        (state.cardGeneration as? CardGenerationState.Form)?.let { CardGenerationForm(it, viewModel) }
        // Shown only while nothing is listed yet, so a reload keeps the old list on screen instead
        // of this text.
        if (state.adminPackagesLoading && state.adminPackages.isEmpty()) Text("جاري التحميل…")
        // A package counts as on sale only when its status is exactly "active". Any other status
        // shows as stopped, and its button offers to put it back on sale.
        state.adminPackages.forEach { pkg ->
            val onSale = pkg.status == "active"
            OCard {
                Text(pkg.name, fontWeight = FontWeight.ExtraBold)
                // The low-stock suffix appears only when stock has an entry for this id with low
                // set to true. Before the stock map loads, no package shows it.
                Text("${oMoney(pkg.salePrice)} ريال · المتاح ${oCount(pkg.availableQuantity)} كرت" + if (stock[pkg.id]?.low == true) " · مخزون منخفض" else "")
                Text(if (onSale) "معروضة للبيع" else "موقوفة عن البيع", color = if (onSale) MaterialTheme.colorScheme.primary else ORed)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { viewModel.openCardGeneration(pkg) }) { Text("توليد كروت") }
                    TextButton(onClick = { viewModel.openCardImport(pkg) }) { Text("استيراد كروت") }
                    // Sends the opposite of the current sale state, so an active package is
                    // stopped and any other is made active. changed goes along so the helper can
                    // report the change.
                    TextButton(onClick = { scope.launch { updatePackageActive(viewModel, pkg, !onSale, changed) } }) {
                        Text(if (onSale) "إيقاف البيع" else "إرجاع للبيع")
                    }
                }
                // Shown only when the package has a threshold of its own. Packages on the default
                // show nothing here.
                stock[pkg.id]?.ownThreshold?.let { Text("حد التنبيه ${oCount(it)} كرت") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { editing.value = pkg.id }) { Text("تعديل") }
                    TextButton(onClick = { deleting.value = pkg }) { Text("حذف", color = ORed) }
                }
            }
            // The edit form is drawn just below its package's card, with the package's own
            // threshold prefilled. Its close callback clears editing.
            if (editing.value == pkg.id) PackageEditForm(pkg, stock[pkg.id]?.ownThreshold, viewModel, changed) { editing.value = null }
        }
    }
    // The dialog sits outside the scrolling column. The callback given to deleteNetworkPackage
    // closes it and calls changed, and dismissing it only clears deleting.
    deleting.value?.let { pkg ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("حذف ${pkg.name}؟") },
            text = { Text("تنحذف الباقة مع كروتها غير المباعة. باقة فيها كروت مباعة يتوقف بيعها فقط.") },
            confirmButton = { Button(onClick = { viewModel.deleteNetworkPackage(pkg) { deleting.value = null; changed() } }) { Text("حذف") } },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("إلغاء") } },
        )
    }
    // Form is drawn inline above, so only the other generation states reach the dialog. A null
    // state shows neither.
    state.cardGeneration?.takeIf { it !is CardGenerationState.Form }?.let { CardGenerationDialog(it, viewModel, onSaveText, onSaveExcel, changed) }
    // The import dialog stays up for as long as the state names a target package.
    state.importTargetPackage?.let { CardImportDialog(it, state, viewModel, onPickText, onPickXlsx, onPickPdf) }
}

/** The new package's name, size, days and price, in a card above the list (text fields stay out of dialogs). */
@Composable
private fun NewPackageForm(viewModel: AuthViewModel, open: MutableState<Boolean>) {
    // All four fields start empty, and they are held as text until the view model gets them.
    val name = remember { mutableStateOf("") }
    val data = remember { mutableStateOf("") }
    val days = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    OCard {
        Text("باقة جديدة", fontWeight = FontWeight.ExtraBold)
        PackageFields(name, data, days, price)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The raw strings go to the view model, which does any parsing. The form closes only
            // when the view model invokes the callback.
            Button(onClick = { viewModel.createNetworkPackage(name.value, data.value, days.value, price.value) { open.value = false } }) { Text("إضافة") }
            TextButton(onClick = { open.value = false }) { Text("إلغاء") }
        }
    }
}

/** A package's name, and its size, days and price typed as numbers. */
@Composable
private fun PackageFields(name: MutableState<String>, data: MutableState<String>, days: MutableState<String>, price: MutableState<String>) {
        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("اسم الباقة") }, singleLine = true)
        // The three numeric fields share one setup. The Decimal keyboard only picks which keyboard
        // appears, and the text isn't filtered here.
        listOf(data to "الحجم (جيجا)", days to "المدة (أيام)", price to "السعر (ريال)").forEach { (field, label) ->
            OutlinedTextField(field.value, { field.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        }
}

/** [pkg]'s name, size, days and price edited in place, and its own low-stock threshold (empty for the default). */
@Composable
private fun PackageEditForm(pkg: MarketplacePackage, threshold: Int?, viewModel: AuthViewModel, changed: () -> Unit, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(pkg.name) }
    // The size is edited exactly as the package stores it.
    val data = remember { mutableStateOf(pkg.dataAmount) }
    val days = remember { mutableStateOf(pkg.validityValue.toString()) }
    // Only a trailing ".00" is trimmed, so "15.00" edits as "15" while "15.50" stays unchanged.
    val price = remember { mutableStateOf(pkg.salePrice.removeSuffix(".00")) }
    // A package with no threshold of its own starts with an empty field.
    val limit = remember { mutableStateOf(threshold?.toString().orEmpty()) }
    OCard {
        Text("تعديل ${pkg.name}", fontWeight = FontWeight.ExtraBold)
        PackageFields(name, data, days, price)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Saves the four fields only. The threshold below has its own save button, so one
            // button's save does not include the other's field.
            Button(onClick = { viewModel.updateNetworkPackage(pkg, name.value, data.value, days.value, price.value, close) }) { Text("حفظ التعديل") }
            TextButton(onClick = close) { Text("إلغاء") }
        }
        // Keeps digits only, up to five, so the largest threshold is 99999. Pasting "1,200"
        // becomes "1200".
        OutlinedTextField(limit.value, { limit.value = it.filter(Char::isDigit).take(5) }, Modifier.fillMaxWidth(),
            label = { Text("حد تنبيه المخزون (فارغ للحد الافتراضي)") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        // An empty field gives null from toIntOrNull, which the field's label describes as
        // returning to the default threshold.
        Button(onClick = { scope.launch { updatePackageThreshold(viewModel, pkg, limit.value.toIntOrNull(), changed) } }) { Text("حفظ الحد") }
    }
}

/** How many cards, under which User Manager profile, for the package being generated. */
@Composable
private fun CardGenerationForm(form: CardGenerationState.Form, viewModel: AuthViewModel) {
    // The count field starts at 10 cards.
    val count = remember { mutableStateOf("10") }
    // Preselects the package's own profile, which may be null. In that case nothing is chosen and
    // the generate button stays disabled.
    val profile = remember { mutableStateOf(form.targetPackage.userManagerProfile) }
    OCard {
        Text("توليد كروت: ${form.targetPackage.name}", fontWeight = FontWeight.ExtraBold)
        // Keeps digits only, up to four, so at most 9999 cards can be requested.
        OutlinedTextField(count.value, { count.value = it.filter(Char::isDigit).take(4) }, Modifier.fillMaxWidth(), label = { Text("عدد الكروت") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        Text("بروفايل يوزر منجر")
        // The snapshot's profiles act as radio options. A filled marker shows the chosen one, and
        // a package profile missing from the list marks none.
        form.snapshot.profiles.forEach { profileName ->
            Text((if (profileName == profile.value) "● " else "○ ") + profileName, Modifier.fillMaxWidth().clickable { profile.value = profileName }.padding(6.dp))
        }
        form.error?.let { Text(it, color = ORed) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // An empty count is sent as 0. The button is enabled only once a non-blank profile is
            // chosen.
            Button(onClick = { viewModel.generateCards(count.value.toIntOrNull() ?: 0, profile.value.orEmpty()) }, enabled = !profile.value.isNullOrBlank()) { Text("توليد") }
            TextButton(onClick = { viewModel.closeCardGeneration() }) { Text("إغلاق") }
        }
    }
}

/**
 * The dialog for the Loading and Done stages. An empty onDismissRequest keeps back presses and
 * outside taps from closing it, so only the stop or close buttons leave it.
 */
@Composable
private fun CardGenerationDialog(
    generation: CardGenerationState,
    viewModel: AuthViewModel,
    onSaveText: (String) -> Unit,
    onSaveExcel: (String) -> Unit,
    changed: () -> Unit,
) {
    // The target package is read from the base state, so it is available in every stage.
    val pkg = generation.targetPackage
    AlertDialog(
        onDismissRequest = {},
        title = { Text("توليد كروت: ${pkg.name}") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The Form branch is empty because the only caller filters Form out before
                // calling.
                when (generation) {
                    is CardGenerationState.Loading -> {
                        // Once cancelling is set, the dialog shows the cancellation text instead
                        // of the progress message.
                        Text(if (generation.cancelling) "جاري الإلغاء…" else generation.message)
                        generation.detail?.let { Text(it) }
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    is CardGenerationState.Form -> Unit
                    is CardGenerationState.Done -> {
                        Text("تم توليد ${oCount(generation.result.created)} كرت", fontWeight = FontWeight.Bold)
                        // Each card shows its username, followed by "  ·  password" when it has
                        // one.
                        generation.result.cards.forEach { Text(it.username + (it.password?.let { password -> "  ·  $password" } ?: "")) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The package name prefixed with the Arabic word for "cards" is passed
                            // without an extension, because the save callbacks add it.
                            OutlinedButton(onClick = { onSaveText("كروت ${pkg.name}") }) { Text("حفظ كملف نصي") }
                            OutlinedButton(onClick = { onSaveExcel("كروت ${pkg.name}") }) { Text("حفظ كملف إكسل") }
                        }
                    }
                }
            }
        },
        confirmButton = {
            when (generation) {
                is CardGenerationState.Form -> Unit
                is CardGenerationState.Loading -> TextButton(onClick = { viewModel.cancelCardGeneration() }) { Text("إيقاف التوليد") }
                is CardGenerationState.Done -> Button(onClick = { viewModel.closeCardGeneration(); changed() }) { Text("إغلاق") }
            }
        },
    )
}

/**
 * Shows the import target's file choices and the parse result. The import button is enabled only
 * when the parsed count is above zero, and its label shows the count, with null read as 0.
 */
@Composable
private fun CardImportDialog(
    pkg: MarketplacePackage,
    state: AuthUiState,
    viewModel: AuthViewModel,
    onPickText: () -> Unit,
    onPickXlsx: () -> Unit,
    onPickPdf: () -> Unit,
) {
    // The count stays null until a picked file has been parsed.
    val count = state.importParsedCount
    AlertDialog(
        onDismissRequest = { viewModel.closeCardImport() },
        title = { Text("استيراد كروت إلى ${pkg.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("اختر ملف الكروت: نصي (كرت في كل سطر)، أو إكسل، أو PDF.")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onPickText) { Text("نصي") }
                    OutlinedButton(onClick = onPickXlsx) { Text("إكسل") }
                    OutlinedButton(onClick = onPickPdf) { Text("PDF") }
                }
                when {
                    // A pick error takes precedence over the count, and a zero count shows the
                    // empty-file note. With no error and a null count, no status line is shown.
                    state.importPickError != null -> Text(state.importPickError, color = ORed)
                    count == 0 -> Text("لا توجد كروت في الملف.", color = ORed)
                    // Shows the first element of the first parsed entry as a sample.
                    count != null -> Text("في الملف ${oCount(count)} كرت، أولها ${state.importParsedCards.first().first}.")
                }
            }
        },
        confirmButton = {
            Button(onClick = { viewModel.confirmCardImport() }, enabled = (count ?: 0) > 0) { Text("استيراد ${oCount(count ?: 0)} كرت") }
        },
        dismissButton = { TextButton(onClick = { viewModel.closeCardImport() }) { Text("إلغاء") } },
    )
}
