/*
 * Holds the shared pieces of the platform accounting screens. These are the entry kinds and
 * channels, formatters for amounts and server times, small styled composables (card, caption,
 * input, chip, buttons, note), and a CSV export. The export pages through the journal, writes one
 * quoted row per entry to the cache folder, and shares the file.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.velvinor.hotspot.data.PlatformAdminRepository
import java.io.File
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The platform accounting's controls and helpers (the journal, the new entry and the profit sheet).

/** The entry kinds the admin posts by hand: the kind sent, and its label. */
internal val KINDS = listOf(
    "deposit" to "إيداع نقدي",
    "withdrawal" to "سحب نقدي",
    "payout" to "صرف أرباح شبكة",
    "gift" to "هدية / تعويض",
    "charge" to "رسوم",
)

/** The kinds that add to the person's wallet; the others take from it. */
internal val CREDIT_KINDS = setOf("deposit", "gift")

/** The kinds where money changes hands, so the way it went is asked. */
internal val CHANNEL_KINDS = setOf("deposit", "withdrawal", "payout")

/** The ways money is handed over or received. */
internal val CHANNELS = listOf("نقداً", "حوالة", "الكريمي", "تحويل بنكي")

/** An amount as typed back into a field: 1500.0 → "1500", 12.5 → "12.5". */
internal fun adminPlain(value: Double): String =
    java.math.BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/** A server time as the accounting shows it (2026/12/17 09:40, local), or the text as it came. */
internal fun stamp(iso: String?): String =
    runCatching {
        // Parsing needs a text with an offset; null or any other form throws, and runCatching
        // turns that into the raw text, or "" for null.
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm", Locale.ROOT))
    }.getOrElse { iso.orEmpty() }

/**
 * An outlined card with 16dp corners and a faint border; its content is stacked in a padded
 * column.
 */
@Composable
internal fun AccCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)),
    ) { Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), content = content) }
}

@Composable
internal fun FieldLabel(text: String) {
    // A small bold caption with 6dp below it, meant to sit above an input.
    Text(text, Modifier.padding(bottom = 6.dp), fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/**
 * Uses a placeholder rather than a label, so the hint disappears once text is typed; a multi-line
 * input starts at two lines.
 */
@Composable
internal fun AccInput(
    value: String,
    placeholder: String,
    brand: Color,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 2,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = brand, cursorColor = brand),
    )
}

@Composable
internal fun AccChip(label: String, selected: Boolean, brand: Color, onClick: () -> Unit) {
    // When selected, the chip fills with the brand colour at 16% alpha and its label takes the
    // brand colour.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = brand.copy(alpha = 0.16f), selectedLabelColor = brand),
    )
}

@Composable
internal fun AccPrimaryButton(label: String, icon: ImageVector? = null, brand: Color, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = brand, contentColor = Color.White),
    ) {
        // The icon and its 6dp gap are drawn only when an icon is given, so a label-only button
        // has no leading space.
        icon?.let { Icon(it, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)) }
        Text(label, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun AccGhostButton(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(label) }
}

@Composable
internal fun AccNote(text: String, color: Color = Color.Unspecified) {
    // Color.Unspecified stands for "not given": it falls back to onSurface at 60%, while any other
    // colour passed is used as it is.
    Text(
        text,
        color = if (color == Color.Unspecified) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f) else color,
        fontSize = 13.sp,
    )
}

@Composable
internal fun AccLoading() = AccNote("جاري التحميل…")

/**
 * Writes every page of the journal under these filters to a CSV file in the shared cache folder,
 * and offers it through the share sheet.
 */
internal suspend fun exportCsv(ctx: Context, repo: PlatformAdminRepository, from: String, to: String, type: String?, q: String?) {
    // The header comes first; every entry row below must keep these eleven columns in the same
    // order.
    val rows = mutableListOf(listOf("رقم القيد", "التاريخ", "النوع", "الاتجاه", "المبلغ", "الرصيد بعده", "الشخص", "الهاتف", "الشبكة", "طريقة الصرف", "البيان"))
    var page = 1
    // do-while fetches page 1 before totalPages is known; with totalPages 3 it fetches pages 1, 2
    // and 3, and with 0 it still fetches page 1 and stops.
    do {
        val journal = repo.accountingJournal(from, to, type, q, page = page)
        // A direction of "credit" gets one label and every other value gets the other.
        journal.entries.forEach { e ->
            rows += listOf(
                e.entryNo.toString(), stamp(e.createdAt), e.typeLabel, if (e.direction == "credit") "له" else "عليه",
                e.amount, e.balanceAfter, e.userName.orEmpty(), e.userPhone.orEmpty(), e.networkName.orEmpty(),
                e.channel.orEmpty(), e.note.orEmpty(),
            )
        }
        page++
    } while (page <= journal.totalPages)
    val file = withContext(Dispatchers.IO) {
        // The file name depends only on from and to, so a second export of the same range
        // overwrites the first. Each cell is quoted and inner quotes are doubled (a"b becomes
        // "a""b"), so commas and line breaks in a note stay in one cell.
        File(ctx.cacheDir, "invoices").apply { mkdirs() }.resolve("journal-$from-$to.csv").apply {
            // The byte-order mark lets spreadsheet apps read the Arabic as UTF-8.
            writeText("\uFEFF" + rows.joinToString("\n") { r -> r.joinToString(",") { "\"" + it.replace("\"", "\"\"") + "\"" } })
        }
    }
    // The authority must match a FileProvider declared for this cache folder, or getUriForFile
    // throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
    val share = Intent(Intent.ACTION_SEND).apply {
        this.type = "text/csv"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the app chosen in the share sheet open the file through the content
        // Uri.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when ctx is not an activity.
    ctx.startActivity(Intent.createChooser(share, "تصدير سجل العمليات").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
