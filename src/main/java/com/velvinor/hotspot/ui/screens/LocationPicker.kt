/*
 * Provides a location field that opens a searchable picker dialog and reports the chosen option to
 * the caller. LocationPickerField owns the open flag and passes the label, options and callbacks
 * to LocationPickerDialog. The dialog keeps its own query and filters options through
 * matchesSearch, which compares both sides after normalizeArabic has mapped letter variants,
 * dropped marks and stripped a leading article. Choosing a row calls the caller's onSelect first
 * and then closes the dialog.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.ui.components.AppTextField

import java.util.Locale

/**
 * Location dropdown field: shows the current value plus a chevron, and opens a
 * separate centered dialog with a search box and the filtered list. It cannot
 * be tapped while disabled or loading.
 */
@Composable
fun LocationPickerField(
    label: String,
    selectedName: String?,
    enabled: Boolean,
    disabledHint: String? = null,
    loading: Boolean = false,
    options: List<LocationOption>,
    onSelect: (LocationOption) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Whether the dialog is showing; it is held only in remember, so it is kept across
    // recompositions and reset when the field leaves composition.
    var open by remember { mutableStateOf(false) }
    // This one muted colour is used for the label, the placeholder text and the chevron.
    val muted = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f)

    // While disabled and nothing is selected, the disabled hint (if any) is
    // shown in place of the placeholder so the user knows what to do first.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable(enabled = enabled && !loading) { open = true },
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            1.dp,
            // Accent ring once a location is chosen, plain outline otherwise.
            if (selectedName != null) MaterialTheme.colorScheme.primary.copy(alpha = 0.55f)
            else MaterialTheme.colorScheme.outline,
        ),
    ) {
        // The text column takes all the leftover width through weight(1f), so the spinner or
        // chevron stays pinned to the end edge.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(label, color = muted, fontSize = 12.sp, textAlign = TextAlign.Start)
                Spacer(Modifier.size(2.dp))
                Text(
                    when {
                        selectedName != null -> selectedName
                        // The hint is used only when the field is disabled, so an enabled field
                        // that is loading still shows the plain placeholder.
                        !enabled && !disabledHint.isNullOrBlank() -> disabledHint
                        else -> "اختر"
                    },
                    color = if (selectedName != null)
                        MaterialTheme.colorScheme.onBackground else muted,
                    fontSize = 15.sp,
                    fontWeight = if (selectedName != null) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = TextAlign.Start,
                )
            }
            Spacer(Modifier.size(10.dp))
            // A spinner replaces the chevron while loading, and the click is disabled at the same
            // time, so the dialog cannot open over stale options.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Text("⌄", color = muted, fontSize = 18.sp, modifier = Modifier.padding(bottom = 4.dp))
            }
        }
    }

    // The dialog gets the full options list and does its own filtering, so the caller never sees
    // the search query.
    if (open) {
        LocationPickerDialog(
            title = label,
            options = options,
            onDismiss = { open = false },
            onSelect = {
                onSelect(it)
                open = false
            },
        )
    }
}

/** Centered picker dialog with a search box. */
@Composable
private fun LocationPickerDialog(
    title: String,
    options: List<LocationOption>,
    onDismiss: () -> Unit,
    onSelect: (LocationOption) -> Unit,
) {
    // The query lives inside the dialog, so it starts empty each time the dialog opens.
    var query by remember { mutableStateOf("") }
    // Search ignores differences between Arabic alef/ya/ta-marbuta/hamza forms
    // and tashkeel, so typing "ا" matches every name written with ا/أ/إ/آ.
    val results = remember(query, options) {
        // The filter runs again only when the query or the options list changes, not on every
        // recomposition.
        options.filter { it.name.matchesSearch(query) }
    }
    // The single button and any outside tap both call onDismiss, so closing without choosing never
    // calls onSelect.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
        title = { Text(title) },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                // Input is capped at 40 characters; any longer paste is cut before it reaches the
                // query.
                AppTextField(query, { query = it.take(40) }, "ابحث")
                Spacer(Modifier.size(10.dp))
                if (results.isEmpty()) {
                    // The message repeats the raw query as typed, not its normalised form.
                    Text(
                        "لا توجد نتيجة لـ «" + query + "».",
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Start,
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 340.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // Rows are keyed by id, so ids must be unique within results, since
                        // LazyColumn does not accept duplicate keys.
                        items(results, key = { it.id }) { item ->
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .clickable { onSelect(item) }
                                    .background(MaterialTheme.colorScheme.surface)
                                    .padding(horizontal = 12.dp, vertical = 12.dp),
                            ) {
                                Text(
                                    item.name,
                                    fontSize = 15.sp,
                                    textAlign = TextAlign.Start,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}

/** Arabic-insensitive "contains": normalises both sides before comparing. */
private fun String.matchesSearch(query: String): Boolean {
    val q = normalizeArabic(query)
    // A query that normalises to nothing, such as blanks or marks only, matches every option, so
    // the full list is shown.
    if (q.isEmpty()) return true
    // For example, the option "القاهرة" becomes "قاهره" and the query "قاهرة" becomes "قاهره", so
    // contains returns true.
    return normalizeArabic(this).contains(q)
}

/**
 * Each character is mapped separately, so the result can be shorter than the input but never
 * longer.
 */
private fun normalizeArabic(input: String): String {
    val sb = StringBuilder(input.length)
    for (ch in input) {
        when (ch) {
            in 'ً'..'ْ' -> Unit // tashkeel + shadda: skip
            'ـ' -> Unit // tatweel: skip
            'أ', 'إ', 'آ', 'ٱ' -> sb.append('ا') // alef forms → ا
            'ى' -> sb.append('ي') // alif maqsura → ي
            'ة' -> sb.append('ه') // ta marbuta → ه
            'ؤ' -> sb.append('و')
            'ئ' -> sb.append('ي')
            else -> sb.append(ch)
        }
    }
    // Drop a leading definite article (ال) from strings longer than three characters.
    val s = sb.toString().trim().lowercase(Locale.ROOT)
    // A normalised string of three characters or fewer keeps its leading ال, so very short queries
    // are not emptied by the strip.
    return if (s.length > 3 && s.startsWith("ال")) s.removePrefix("ال") else s
}
