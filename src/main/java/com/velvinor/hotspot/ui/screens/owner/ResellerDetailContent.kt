/*
 * A Compose section for editing one reseller: a shop-name field with its own trailing action, two
 * decimal percentage fields, a note on the fixed subscription platform share, and two action
 * buttons. All parsed values and validity flags come from the caller (changed, m, min, max,
 * subValid, sm, newSub). The text fields write straight into caller-owned MutableState, so the
 * caller must recompute those values on recomposition. Save goes through a guardPayment
 * confirmation before launching applyMarginUpdate, while the second button launches
 * applySubMarginUpdate at once. Both set busy to true first, which disables both buttons while it
 * stays true.
 */
package com.velvinor.hotspot.ui.screens.owner

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.ResellerItem
import com.velvinor.hotspot.data.model.ResellerTerms
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.settings.guardPayment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The ColumnScope receiver means this can only be placed inside a Column. m and sm are taken as
 * the numeric forms of the two margin fields and are only force-unwrapped once the save button's
 * enabled check has passed.
 */
@Composable
private fun ColumnScope.ResellerDetailContent(
    reseller: ResellerItem,
    margin: MutableState<String>,
    subMargin: MutableState<String>,
    terms: ResellerTerms?,
    scope: CoroutineScope,
    viewModel: AuthViewModel,
    onChanged: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    reloadKey: MutableState<Int>,
    changed: Boolean,
    m: Double?,
    min: Double,
    max: Double,
    subValid: Boolean,
    context: Context,
    sm: Double?,
    newSub: Double?,
) {
    // Keyed on id and shopName, so the local edit resets when a different reseller or a reloaded
    // name arrives. A null name starts as empty text. onValueChange keeps only the first 80
    // characters, so a pasted 100-character name is cut to 80.
    var shopName by remember(reseller.id, reseller.shopName) { mutableStateOf(reseller.shopName ?: "") }
    OutlinedTextField(
        value = shopName,
        onValueChange = { shopName = it.take(80) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("اسم المحل") },
        singleLine = true,
        trailingIcon = { ResellerTrailingIcon(reseller, scope, viewModel, shopName, onChanged, busy, error, info, reloadKey) },
    )
    Spacer(Modifier.height(8.dp))
    // Kept as raw text with no parsing or filtering here. Validity is judged only through the
    // caller-supplied m and the enabled check.
    OutlinedTextField(
        value = margin.value,
        onValueChange = { input -> margin.value = input },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("هامش المنصة على المشترك (٪)") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = subMargin.value,
        onValueChange = { input -> subMargin.value = input },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("هامش الاشتراك للمحل (٪)") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
    // Uses 10.0 when terms is null, so the note still shows a value before terms load.
    Text(
        "نسبة المنصة على الاشتراك المنزلي ${pct(terms?.subscriptionPlatformPercent ?: 10.0)} ثابتة، والباقي بعد ربح النقطة لك.",
        modifier = Modifier.padding(top = 4.dp),
        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
    )
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Enabled only when not busy, something changed, m is non-null and within min..max
        // inclusive, and subValid holds. For example, with min 0 and max 30, m = 30 enables the
        // button and 30.5 disables it.
        Button(
            onClick = {
                val summary = buildString {
                    // m!! relies on the enabled condition requiring m != null before onClick can
                    // run.
                    append(pct(m!!))
                    val st = subMargin.value
                    append(" · اشتراك ")
                    // sm!! is evaluated only when the subscription text is non-blank. Blank text
                    // shows "-" instead.
                    append(if (st.isBlank()) "-" else pct(sm!!))
                }
                guardPayment(context, { error.value = it }, "تأكيد التعديل", summary) {
                    // Clears error and info before launching, so messages from an earlier attempt
                    // do not linger beside the new result.
                    busy.value = true; error.value = null; info.value = null
                    scope.launch {
                        applyMarginUpdate(viewModel, reseller, m, newSub, info, onChanged, reloadKey, error, busy)
                    }
                }
            },
            modifier = Modifier.weight(1f),
            enabled = !busy.value && changed && m != null && m in min..max && subValid,
        ) { Text("حفظ التعديل") }
        // Unlike save, this runs with no confirmation and does not clear info. Its label follows
        // the sign of marginPercent: a negative value shows the undo-deletion label, otherwise the
        // delete label.
        OutlinedButton(
            onClick = {
                busy.value = true; error.value = null
                scope.launch {
                    applySubMarginUpdate(viewModel, reseller, onChanged, reloadKey, error, busy)
                }
            },
            modifier = Modifier.weight(1f),
            enabled = !busy.value,
        ) { Text(if (reseller.marginPercent < 0) "إلغاء الحذف" else "حذف الموزع القوي") }
    }
}
