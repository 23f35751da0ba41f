/*
 * Renders a scrollable editor for one deposit method draft, with a live card preview at the top.
 * Every field callback writes a fresh copy of the draft into the shared MutableState, which
 * recomposes both the preview and the fields. The type picker shows only when typeLocked is false.
 * The draft's isWhatsapp flag selects between the single WhatsApp number field and the three bank
 * fields. The card colour can come from the swatches or a typed hex value, and both write
 * cardColor.
 */
package com.velvinor.hotspot.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.PaymentMethod
import com.velvinor.hotspot.ui.DepositMethodDraft
import com.velvinor.hotspot.ui.components.AppTextField
import com.velvinor.hotspot.ui.components.DepositMethodCard

@Composable
internal fun DepositMethodDialogContent(
    logo: Bitmap?,
    typeLocked: Boolean,
    draft: androidx.compose.runtime.MutableState<DepositMethodDraft>,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The preview is rebuilt from draft.value on every recomposition. When isWhatsapp is true,
        // the card's account number comes from whatsappNumber instead of accountNumber.
        DepositMethodCard(preview(draft.value), logo, false)
        Spacer(Modifier.height(14.dp))
        if (!typeLocked) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The stored type values are the raw strings paired here. The button whose value
                // equals draft.value.type is tinted with the primary colour to mark it as chosen.
                listOf("BANK_ACCOUNT" to "حساب بنكي", "WHATSAPP" to "واتساب").forEach { (type, label) ->
                    TextButton(
                        onClick = { draft.value = draft.value.copy(type = type) },
                    ) { Text(label, color = if (draft.value.type == type) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface) }
                }
            }
        }
        // Each callback copies the whole draft with one field changed and assigns it back.
        // Replacing the value, rather than mutating it, is what makes the state notify the
        // composition.
        AppTextField(draft.value.title, { draft.value = draft.value.copy(title = it) }, "الاسم الظاهر")
        // Switching type only hides fields and does not clear them. The hidden values stay in the
        // draft and still go into the preview.
        if (draft.value.isWhatsapp) {
            AppTextField(draft.value.whatsappNumber, { draft.value = draft.value.copy(whatsappNumber = it) }, "رقم الواتساب", keyboardType = KeyboardType.Phone)
        } else {
            AppTextField(draft.value.bankName, { draft.value = draft.value.copy(bankName = it) }, "اسم البنك")
            AppTextField(draft.value.accountNumber, { draft.value = draft.value.copy(accountNumber = it) }, "رقم الحساب", keyboardType = KeyboardType.Number)
            AppTextField(draft.value.ownerName, { draft.value = draft.value.copy(ownerName = it) }, "اسم صاحب الحساب")
        }
        AppTextField(draft.value.instructions, { draft.value = draft.value.copy(instructions = it) }, "تعليمات للزبون")
        Spacer(Modifier.height(10.dp))
        Text("لون البطاقة", fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign = TextAlign.Start, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        // Picking a swatch replaces cardColor outright. The custom field below then shows the same
        // value.
        ColorSwatches(draft.value.cardColor) { draft.value = draft.value.copy(cardColor = it) }
        // For example, typing "#12AB34CD" strips to "12AB34CD" and is stored as "#12AB34C".
        // Clearing the field stores just "#".
        AppTextField(
            value = draft.value.cardColor,
            onValueChange = { input ->
                // Keep only letters and digits after a single leading '#', at most 7 characters in total
                val cleaned = input.removePrefix("#").filter { it.isLetterOrDigit() }
                draft.value = draft.value.copy(cardColor = ("#$cleaned").take(7))
            },
            label = "لون مخصص (#RRGGBB)",
        )
    }
}

/** The method as the customer's card would draw it once saved. */
private fun preview(draft: DepositMethodDraft) = PaymentMethod(
    id = "preview",
    type = draft.type,
    name = draft.title,
    accountLabel = if (draft.isWhatsapp) "واتساب" else "حساب جاري",
    accountNumber = if (draft.isWhatsapp) draft.whatsappNumber else draft.accountNumber,
    bankName = draft.bankName,
    ownerName = draft.ownerName,
    whatsappNumber = draft.whatsappNumber,
    instructions = draft.instructions,
    cardColor = draft.cardColor,
)
