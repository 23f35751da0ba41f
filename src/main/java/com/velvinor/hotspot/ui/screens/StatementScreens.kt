/*
 * Lets the user pick a statement date range, either from preset periods or through a custom date
 * picker, then asks for a PIN before issuing the statement and shows the returned summary and its
 * entries grouped by day. StatementScreen keeps period, from, to, picking, showPin and result as
 * remembered state and passes them to StatementScreenContent together with callbacks that change
 * them. Choosing a preset or confirming a picked date clears result, so a new range must be issued
 * again. shareStatementPdf works from a WalletStatement alone: it draws paged PDF output and hands
 * the file to the share sheet.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.WalletStatement
import com.velvinor.hotspot.data.model.WalletStatementEntry
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.settings.PinPadDialog
import com.velvinor.hotspot.ui.theme.countingText
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.launch

/** ISO date → Arabic day label («d MMMM yyyy»); falls back to the input when it can't be parsed. */
fun dayAr(iso: String): String = runCatching {
    // LocalDate.parse accepts only a plain ISO date, so a string that also carries a time part
    // fails here and is returned unchanged.
    LocalDate.parse(iso)
        .format(java.time.format.DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ar")))
}.getOrDefault(iso)

@Composable
fun StatementScreen(state: AuthUiState, model: AuthViewModel) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Back leaves the statement for the wallet.
    BackHandler { model.openWallet() }

    // The remembered values below are seeded only on the first composition, but today is
    // recomputed on every recomposition, so the presets in choose measure from the current day.
    val accountNo = rememberAccountNo(state, model)
    val today = LocalDate.now(aden)
    var period by remember { mutableStateOf(Period.ThisMonth) }
    var from by remember { mutableStateOf(today.withDayOfMonth(1)) }
    var to by remember { mutableStateOf(today) }
    // Null means no picker is open; otherwise the value names the end of the range the dialog
    // edits.
    var picking by remember { mutableStateOf<String?>(null) } // "from" | "to"
    var showPin by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<WalletStatement?>(null) }
    // Uses the same pattern and locale as dayAr; it formats only the PIN dialog subtitle.
    val df = java.time.format.DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ar"))

    // Worked example: if today is the 17th, ThisMonth gives the 1st through the 17th, and Last30
    // starts 29 days back, so today is day 30 of the range. LastMonth's end comes from
    // lengthOfMonth, so a leap-year February ends on the 29th. Last90 goes back three calendar
    // months plus one day, so its day count depends on month lengths. Custom leaves from and to as
    // they are and opens the "from" picker. Every option clears result.
    fun choose(option: Period) {
        period = option
        when (option) {
            Period.ThisMonth -> { from = today.withDayOfMonth(1); to = today }
            Period.LastMonth -> { val last = today.minusMonths(1).withDayOfMonth(1); from = last; to = last.withDayOfMonth(last.lengthOfMonth()) }
            Period.Last30 -> { from = today.minusDays(29); to = today }
            Period.Last90 -> { from = today.minusMonths(3).plusDays(1); to = today }
            Period.Custom -> { picking = "from" }
        }
        result = null
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // onPick opens the picker for one end directly, and onShowPin opens or closes the PIN
        // dialog.
        StatementScreenContent(model, state, accountNo, today, period, from, to, picking, result, df, showPin, context,
            onChoose = { choose(it) }, onPick = { picking = it }, onShowPin = { showPin = it })
    }

    // One DatePickerDialog drives both ends of the custom range; the day goes
    // through UTC midnight so it doesn't shift on the way in or out.
    picking?.let { which ->
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = (if (which == "from") from else to)
                .atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli(),
        )
        // Every date goes through UTC: the initial selection is that day at UTC midnight, and the
        // picked millis are read back in UTC, so the day stays the same.
        DatePickerDialog(
            onDismissRequest = { picking = null },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { millis ->
                        val chosen = java.time.Instant.ofEpochMilli(millis).atZone(ZoneId.of("UTC")).toLocalDate()
                        // A pick only takes effect if a date is selected; with no selection, from,
                        // to, period and result stay unchanged.
                        if (which == "from") from = chosen else to = chosen
                        period = Period.Custom
                        result = null
                    }
                    // After "from", flow straight into picking "to".
                    picking = if (which == "from" && period == Period.Custom) "to" else null
                }) { Text("تم") }
            },
            dismissButton = { TextButton(onClick = { picking = null }) { Text("إلغاء") } },
        ) {
            // The title tells the user which end is being edited, because one dialog serves both.
            DatePicker(
                state = pickerState,
                title = {
                    Text(if (which == "from") "من" else "إلى", Modifier.padding(start = 24.dp, end = 12.dp, top = 16.dp))
                },
            )
        }
    }

    if (showPin) {
        // finishLoading comes from the dialog and is passed on to submitStatement, which gets from
        // and to as they stand at submit time. onDone closes the dialog and onSucceed stores the
        // statement. The launch runs on rememberCoroutineScope, so it is cancelled if this screen
        // leaves composition.
        PinPadDialog(
            title = "إصدار كشف الحساب",
            subtitle = "من ${from.format(df)} إلى ${to.format(df)}",
            onCancel = { showPin = false },
            onSubmit = { pin, finishLoading ->
                coroutineScope.launch {
                    submitStatement(model, pin, from, to, finishLoading,
                        onDone = { showPin = false }, onSucceed = { result = it })
                }
            },
        )
    }
}

/**
 * The clip is applied before the background and border, so the fill follows the rounded corners.
 * The padding comes after clickable, so the whole box, padding included, is the touch target.
 */
@Composable
internal fun DateBox(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f))
            .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.CalendarMonth, null, Modifier.size(16.dp), tint = bankViolet)
            Spacer(Modifier.width(6.dp))
            Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f))
        }
        Spacer(Modifier.height(2.dp))
        Text(value, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
    }
}

// --- Statement result ---

@Composable
internal fun StatementSummary(statement: WalletStatement) {
    // Shows the period line above four tiles in two rows. Each tile has weight 1f, so the two
    // tiles in a row split the width evenly.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(bankInk)
            .padding(18.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Text("ملخص الفترة", fontSize = 12.5.sp, color = Color.White.copy(alpha = 0.7f))
        // Both ends go through dayAr, so a period string that can't be parsed appears as it came.
        Text("من ${dayAr(statement.period.from)} إلى ${dayAr(statement.period.to)}",
            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SummaryTile("الرصيد الافتتاحي", statement.openingBalance, Color.White, Modifier.weight(1f))
            SummaryTile("الرصيد الختامي", statement.closingBalance, bankMint, Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SummaryTile("إجمالي الدائن", statement.totalCredit, bankMint, Modifier.weight(1f))
            SummaryTile("إجمالي المدين", statement.totalDebit, Color(0xFFFF8FA6), Modifier.weight(1f))
        }
    }
}

/**
 * maxLines = 1 on both texts keeps every tile two lines tall, which keeps the tiles in a row the
 * same height.
 */
@Composable
private fun SummaryTile(label: String, amount: Double, color: Color, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.07f))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Text(label, fontSize = 11.5.sp, color = Color.White.copy(alpha = 0.65f), maxLines = 1)
        // The leading right-to-left mark keeps the number and the currency word in the right order
        // inside the Arabic text.
        Text("\u200f${countingText(riyal(amount))} ريال", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
            color = color, maxLines = 1)
    }
}

@Composable
internal fun StatementEntries(statement: WalletStatement) {
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
    // An empty statement shows a centered message and returns before any grouping.
    if (statement.entries.isEmpty()) {
        Text("لا توجد حركات خلال هذه الفترة.", color = muted,
            modifier = Modifier.fillMaxWidth().padding(24.dp), textAlign = TextAlign.Center)
        return
    }
    // Group entries by day: a small header above a card holding that day's rows.
    val groups = statement.entries.groupBy { isoToLocal(it.date, "EEEE d MMMM yyyy") }
    // The index runs across groups so the zebra stripes continue. For example, if the first day
    // has rows 0–2, the next day starts at 3 and its first row is shaded.
    var rowIndex = 0 // global zebra index across the whole statement
    groups.forEach { (day, rows) ->
        Text(
            day, color = muted, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 6.dp, top = 8.dp, bottom = 6.dp))
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
            // Each row replaces its children's semantics with one description, and the card merges
            // these, so a screen reader reads one line per entry.
            Column(Modifier.semantics(mergeDescendants = true) { }) {
        rows.forEach { entry ->
            val idx = rowIndex++
            val day = isoToLocal(entry.date, "yyyy/MM/dd h:mm a")
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (idx % 2 == 1) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.03f) else Color.Transparent)
                    .clearAndSetSemantics {
                        // A null note adds nothing. Debit and credit are spoken only when greater
                        // than zero, and the balance is always included.
                        contentDescription = "${entry.description} ${entry.note ?: ""} · ${dayAr(entry.date)} ${day.substringAfter(' ')}" +
                            (if (entry.debit > 0) " · مدين \u200f${riyal(entry.debit)} ريال" else "") +
                            (if (entry.credit > 0) " · دائن \u200f${riyal(entry.credit)} ريال" else "") +
                            " · الرصيد \u200f${riyal(entry.balanceAfter)} ريال"
                    }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Description wraps rather than truncating.
                Column(Modifier.weight(1f)) {
                    Text(entry.description, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                    // A null or blank note still renders an empty Text, so the second line is
                    // always part of the row.
                    val note = entry.note?.takeIf { it.isNotBlank() }
                    Text(
                        text = note ?: "",
                        fontSize = 11.sp, color = muted,
                    )
                }
                // The minimum widths keep the amount columns lined up from row to row. A zero
                // debit or credit leaves its column empty but still in place.
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.widthIn(min = 64.dp)) {
                    if (entry.debit > 0) Text("\u200f${riyal(entry.debit)}", fontSize = 13.sp,
                        fontWeight = FontWeight.Bold, color = Color(0xFFD64545), maxLines = 1)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.widthIn(min = 64.dp)) {
                    if (entry.credit > 0) Text("\u200f${riyal(entry.credit)}", fontSize = 13.sp,
                        fontWeight = FontWeight.Bold, color = Color(0xFF159A6E), maxLines = 1)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.widthIn(min = 72.dp)) {
                    Text("\u200f${riyal(entry.balanceAfter)}", fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
            }
        }
    }
}

// --- Statement PDF ---

/**
 * Builds the statement PDF with [InvoiceSheet] (header on every page, fact strips
 * on the first page, a zebra table of the entries, page footer) and opens the
 * share sheet. Shows a toast when anything fails.
 */
fun shareStatementPdf(context: Context, statement: WalletStatement) {
    // runCatching catches any Throwable, including failures in InvoiceSheet, file writing,
    // FileProvider and startActivity, and all of them end in the toast below.
    runCatching {
        // init runs with the context before any InvoiceSheet drawing call.
        InvoiceSheet.init(context)
        val sheet = InvoiceSheet
        val doc = PdfDocument()
        val rule = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = sheet.line; strokeWidth = 0.6f }
        val headFill = Paint().apply { color = android.graphics.Color.rgb(106, 77, 245) }
        val zebra = Paint().apply { color = sheet.soft }

        // The widths add up to 515, which is exactly the table span from x = 40 to x = 555.
        val colW = floatArrayOf(70f, 215f, 62f, 62f, 106f) // date | description | debit | credit | balance
        val colT = arrayOf("التاريخ", "البيان", "مدين", "دائن", "الرصيد")
        val perPage = 28
        // For example, 60 entries give chunks of 28, 28 and 4, so three pages. No entries still
        // gives one page, with the header and an empty table.
        val pages = if (statement.entries.isEmpty()) listOf(emptyList<WalletStatementEntry>()) else statement.entries.chunked(perPage)
        val totalPages = pages.size
        val periodLine = "من ${dayAr(statement.period.from)} إلى ${dayAr(statement.period.to)}"

        try {
        pages.forEachIndexed { idx, rows ->
            val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, idx + 1).create())
            // The finally block finishes each started page even if drawing throws. PdfDocument
            // needs the current page finished before it can start another page or be closed.
            try {
            val canvas = page.canvas
            // header returns the y just below itself, and each factStrip returns the y below its
            // own strip, so later drawing stacks beneath them.
            var y = sheet.header(canvas, "كشف حساب", periodLine, "رقم الحساب ${statement.account.accountNo}")
            if (idx == 0) {
                y = sheet.factStrip(canvas, y, listOf(
                    "اسم العميل" to (statement.account.name ?: "—"),
                    "رقم الحساب" to statement.account.accountNo,
                    "العملة" to "ريال يمني",
                ))
                // The map keys are item indexes, so the colors go to the total credit and total
                // debit items.
                y = sheet.factStrip(canvas, y, listOf(
                    "الرصيد الافتتاحي" to riyal(statement.openingBalance),
                    "إجمالي الدائن" to riyal(statement.totalCredit),
                    "إجمالي المدين" to riyal(statement.totalDebit),
                    "الرصيد الختامي" to riyal(statement.closingBalance),
                ), mapOf(1 to sheet.success, 2 to android.graphics.Color.rgb(200, 40, 70)))
            }
            // table header
            var ty = y
            canvas.drawRect(40f, ty, 555f, ty + 22f, headFill)
            var cx = 555f
            // Columns are laid out right to left from x = 555, each with text inset 5 and width 10
            // less than the column. For example, the date goes at 550 with width 60, and then cx
            // drops to 485 for the description.
            colT.forEachIndexed { i, t -> sheet.text(canvas, t, cx - 5f, ty + 6f, 8.5f, 2, android.graphics.Color.WHITE, colW[i] - 10f, maxLines = 1); cx -= colW[i] }
            // The 24-point step leaves a 2-point gap below the 22-point header band.
            ty += 24f
            rows.forEachIndexed { i, entry ->
                if (i % 2 == 1) canvas.drawRect(40f, ty, 555f, ty + 22f, zebra)
                val cells = arrayOf(
                    isoToLocal(entry.date, "yyyy/MM/dd"),
                    entry.description + (entry.note?.takeIf { it.isNotBlank() }?.let { " — $it" } ?: ""),
                    if (entry.debit > 0) riyal(entry.debit) else "",
                    if (entry.credit > 0) riyal(entry.credit) else "",
                    riyal(entry.balanceAfter),
                )
                cx = 555f
                cells.forEachIndexed { i, t ->
                    sheet.text(canvas, t, cx - 5f, ty + 6f, 8f, if (i == 4) 1 else 0, sheet.body, colW[i] - 10f, maxLines = 1)
                    cx -= colW[i]
                }
                ty += 22f
                // Each row is 22 points tall, with a rule drawn along its lower edge.
                canvas.drawLine(40f, ty, 555f, ty, rule)
            }
            // Every page gets this footer at y = 804, with its page number and the total page
            // count.
            sheet.text(canvas, "صفحة ${idx + 1} من $totalPages  ·  صادر إلكترونياً من تطبيق إشعار بتاريخ " +
                isoToLocal(statement.generatedAt, "d MMMM yyyy، h:mm a"), 555f, 804f, 8f, color = sheet.muted, width = 515f, align = InvoiceSheet.Align.CENTER)
            } finally {
                doc.finishPage(page)
            }
        }
        } catch (t: Throwable) {
            // The document is closed before the error is rethrown, so the failure reaches the
            // outer runCatching and its toast.
            doc.close()
            throw t
        }

        val folder = File(context.cacheDir, "invoices").apply { mkdirs() }
        // The name depends only on the account number and the period strings, so issuing the same
        // period again overwrites the earlier file.
        val file = File(folder, "كشف-حساب-${statement.account.accountNo}-${statement.period.from}-${statement.period.to}.pdf")
        try {
            file.outputStream().use { doc.writeTo(it) }
        } finally {
            // The document is closed whether or not writing succeeds.
            doc.close()
        }
        // getUriForFile needs a provider registered under this authority whose paths cover the
        // cache folder; otherwise it throws and the toast is shown.
        val uri = androidx.core.content.FileProvider.getUriForFile(
            context, "${context.packageName}.files", file)
        val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(android.content.Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content URI.
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(android.content.Intent.createChooser(intent, "مشاركة كشف الحساب"))
    }.onFailure {
        // The error itself is dropped; the user sees only this short message.
        android.widget.Toast.makeText(context, "تعذر إنشاء الكشف.", android.widget.Toast.LENGTH_SHORT).show()
    }
}
