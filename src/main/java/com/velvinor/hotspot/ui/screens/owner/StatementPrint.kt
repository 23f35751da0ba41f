/*
 * Builds a printable right-to-left HTML statement for a date range, sends it to the Android print
 * framework, and provides a full-screen dialog for choosing the range. StatementPeriodScreen holds
 * the selected dates and reloads through the supplied load function whenever either date changes.
 * On request it passes the loaded PeriodStatement to printStatement. printStatement renders
 * statementHtml in an offscreen WebView, asks PrintManager to print it only after the page
 * finishes loading, and then calls onReady. statementHtml combines the inline PRINT_CSS and
 * ISHAAR_SVG with escaped statement fields, and side turns a signed balance into credit, debit or
 * settled text.
 */
package com.velvinor.hotspot.ui.screens.owner

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.ContextWrapper
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velvinor.hotspot.data.model.AccountStatement
import com.velvinor.hotspot.data.model.PeriodStatement
import com.velvinor.hotspot.ui.components.AppTopBar
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.coroutines.cancellation.CancellationException

/**
 * Inserted directly into the header's logo box by statementHtml, so the printed page needs no
 * separate image file.
 */
const val ISHAAR_SVG = """<svg viewBox="0 0 100 100" width="44" height="44"><g fill="none" stroke="#6A4DF5" stroke-width="9.5" stroke-linecap="round"><path d="M14 26 A43 25 0 0 1 86 26"/><path d="M27 37 A27 16 0 0 1 73 37"/></g><path fill="#6A4DF5" d="M50 44C35 44 29 56 29 68V76L22 84H78L71 76V68C71 56 65 44 50 44Z"/><circle cx="50" cy="43" r="4" fill="#6A4DF5"/><circle cx="50" cy="91" r="6.5" fill="#6A4DF5"/></svg>"""

/**
 * Placed inside the page's style tag by statementHtml; the class names here (hd, info, kpi, n, s,
 * g, r, foot) are the ones the HTML emits, so renaming a class needs a matching change on both
 * sides.
 */
const val PRINT_CSS = """
@font-face{font-family:'IBM Plex Sans Arabic';src:url('file:///android_res/font/plex_arabic_regular.ttf');font-weight:normal}
@font-face{font-family:'IBM Plex Sans Arabic';src:url('file:///android_res/font/plex_arabic_bold.ttf');font-weight:bold}
@page{size:A4;margin:14mm 12mm}
body{font-family:'IBM Plex Sans Arabic',sans-serif;margin:0;color:#12152A;font-size:12px}
.hd{display:flex;align-items:center;gap:12px;padding:14px 16px;border-radius:14px;background:linear-gradient(120deg,#4A33C9,#6A4DF5 55%,#4F8CFF);color:#fff}
.hd .logo{background:#fff;border-radius:12px;padding:6px;display:flex}
.hd h1{margin:0;font-size:20px}.hd .t{opacity:.9;font-size:12px}
.hd .num{margin-inline-start:auto;text-align:left;background:rgba(255,255,255,.18);padding:6px 10px;border-radius:10px;font-size:11px}
.hd .num b{display:block;font-size:14px}
.info{display:flex;gap:10px;margin:12px 0}.info div{flex:1;background:#F6F5FC;border-radius:10px;padding:8px 10px;border-right:3px solid #6A4DF5}
.info span{display:block;color:#686E84;font-size:10.5px}.info b{font-size:12.5px}
.kpi{display:flex;gap:8px;margin:10px 0}.kpi div{flex:1;border:1px solid #DEE1EC;border-radius:10px;padding:8px;text-align:center}
.kpi span{display:block;color:#686E84;font-size:10.5px}.kpi b{font-size:14px}
table{width:100%;border-collapse:collapse;margin-top:6px}
th{background:#12152A;color:#fff;padding:7px 6px;font-size:11px;text-align:right}
th.n,td.n{text-align:center;white-space:nowrap}
td{padding:6px;border-bottom:1px solid #E6E8F0;vertical-align:top}
tr:nth-child(even) td{background:#F6F5FC}
tfoot td{background:#EDE8FF!important;font-weight:bold;border-top:2px solid #6A4DF5}
.s{color:#686E84;font-size:10px}.g{color:#14915A;font-weight:bold}.r{color:#D63358;font-weight:bold}
.foot{margin-top:14px;font-size:10px;color:#686E84;text-align:center;border-top:1px solid #DEE1EC;padding-top:8px}
"""

/**
 * "&" must be replaced first, or the "&" inside "&lt;" would be escaped again into "&amp;lt;". A
 * null value becomes an empty string.
 */
private fun esc(s: String?): String = (s ?: "")
    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/**
 * Parses raw with oNum and treats anything within ±0.004 as zero. For example, "-0.003" prints the
 * settled text, while "12.5" prints a green credit span and "-7" a red debit span showing 7. The
 * wording depends on shop; the amount is escaped here, so callers insert the result without
 * escaping it again.
 */
private fun side(raw: String, shop: Boolean): String {
    val n = oNum(raw)
    return when {
        n > 0.004 -> "<span class='g'>${if (shop) "لك" else "لها"} ${esc(oMoney(n.toString()))}</span>"
        n < -0.004 -> "<span class='r'>${if (shop) "عليك" else "عليها"} ${esc(oMoney((-n).toString()))}</span>"
        else -> "مسدد"
    }
}

/** Pure HTML for the statement print. */
fun statementHtml(st: PeriodStatement, viewerIsShop: Boolean): String {
    // oLbl heads the debit column, which holds negative deltas, and nLbl heads the credit column,
    // which holds positive ones. The footer legend reuses both so the printed wording matches the
    // columns.
    val oLbl = if (viewerIsShop) "عليك" else "عليها"
    val nLbl = if (viewerIsShop) "لك" else "لها"
    // Incremented inside the joinToString lambda, so rows are numbered from 1 in the order of
    // st.entries. If there are no entries, a single placeholder row spanning all 6 columns
    // replaces the body.
    var rowNo = 0
    val rows = st.entries.joinToString("") { e ->
        rowNo += 1
        // The sign of delta chooses the column: -40 shows 40 under debit and a dash under credit.
        // A delta of exactly 0 shows dashes in both columns.
        val n = oNum(e.delta)
        "<tr><td class='n'>$rowNo</td><td class='n'>${esc(entryWhen(e))}</td>" +
            "<td><b>${esc(entryTitle(e, viewerIsShop))}</b><div class='s'>${esc(entryDetail(e))}</div></td>" +
            "<td class='n r'>${if (n < 0) esc(oMoney((-n).toString())) else "—"}</td>" +
            "<td class='n g'>${if (n > 0) esc(oMoney(n.toString())) else "—"}</td>" +
            "<td class='n'>${side(e.balanceAfter, viewerIsShop)}</td></tr>"
    }.ifEmpty {
        "<tr><td colspan='6' style='text-align:center;color:#686E84;padding:18px'>لا توجد حركات في هذه الفترة</td></tr>"
    }
    // The footer's debit total adds the drawn and paid totals, so "300" and "50" print as 350. The
    // credit total prints totalIn unchanged.
    val drawn = oNum(st.totalDrawn); val paid = oNum(st.totalOut)
    // The issue timestamp uses the Asia/Aden zone, the same zone today() uses for the screen's
    // ranges.
    val now = ZonedDateTime.now(ZoneId.of("Asia/Aden")).format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"))
    // Every field that comes from the statement passes through esc. The side() output and st.count
    // are inserted without it, because side escapes its own amount.
    return """
<html dir="rtl" lang="ar"><head><meta charset="utf-8"><style>$PRINT_CSS</style></head><body>
<div class="hd"><div class="logo">$ISHAAR_SVG</div><div><h1>كشف حساب</h1><div class="t">إشعار · حساب نقطة البيع مع الشبكة</div></div>
<div class="num">الفترة<b>${esc(st.from)} ← ${esc(st.to)}</b></div></div>
<div class="info">
<div><span>نقطة البيع</span><b>${esc(st.party.shop)}</b></div>
<div><span>رقم الجوال</span><b dir="ltr">${esc(st.party.phone)}</b></div>
<div><span>الشبكة</span><b>${esc(st.party.network)}</b></div>
<div><span>تاريخ الإصدار</span><b>${esc(now)}</b></div>
</div>
<div class="kpi">
<div><span>الرصيد أول الفترة</span><b>${side(st.opening, viewerIsShop)}</b></div>
<div><span>مشتريات الكروت</span><b class="r">${esc(oMoney(st.totalDrawn))}</b></div>
<div><span>مسدَّد / مستلم</span><b class="g">${esc(oMoney(st.totalIn))}</b></div>
<div><span>مدفوع للبقالة</span><b>${esc(oMoney(st.totalOut))}</b></div>
<div><span>الرصيد آخر الفترة</span><b>${side(st.closing, viewerIsShop)}</b></div>
</div>
<table><thead><tr><th class="n">#</th><th class="n">التاريخ</th><th>البيان</th><th class="n">$oLbl</th><th class="n">$nLbl</th><th class="n">الرصيد بعد الحركة</th></tr></thead>
<tbody>$rows</tbody>
<tfoot><tr><td></td><td></td><td>الإجمالي · ${st.count} حركة</td><td class="n">${esc(oMoney((drawn + paid).toString()))}</td><td class="n">${esc(oMoney(st.totalIn))}</td><td class="n">${side(st.closing, viewerIsShop)}</td></tr></tfoot>
</table>
<div class="foot">${if (st.truncated) "تنبيه: الفترة فيها ${st.count} حركة وعُرض أول ${st.entries.size} فقط، اختر فترة أقصر للتفصيل الكامل.<br>" else ""}«$oLbl» = يزيد المستحق على البقالة · «$nLbl» = سداد أو مبلغ لصالح البقالة · كل حركة لها رقم مستند ولا تُحذف<br>صدر إلكترونياً من تطبيق إشعار ولا يحتاج إلى ختم أو توقيع</div>
</body></html>"""
}

/**
 * Holds a reference to the offscreen WebView from creation until onPageFinished has started the
 * print job. A new call replaces any WebView still stored here.
 */
private var printWeb: WebView? = null

/**
 * Unwraps nested ContextWrappers until it reaches an Activity. It returns null for a chain that
 * ends without one, such as an application context.
 */
private tailrec fun activity(context: Context): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> activity(context.baseContext)
    else -> null
}

/** Loads the statement HTML in an offscreen WebView, then hands it to the print
 *  framework (PDF save + physical printers). */
fun printStatement(context: Context, st: PeriodStatement, viewerIsShop: Boolean, onReady: () -> Unit = {}) {
    // Without an Activity nothing is printed, but onReady is still called so the caller can clear
    // its busy state.
    val act = activity(context) ?: run { onReady(); return }
    val web = WebView(act).also { printWeb = it }
    // Printing starts only after the page has finished loading, because creating the print adapter
    // earlier would capture an incomplete page.
    web.webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            // The PrintManager is taken from the Activity itself, not from the possibly wrapped
            // context that was passed in.
            val pm = act.getSystemService(Context.PRINT_SERVICE) as PrintManager
            val name = "كشف حساب ${st.from} إلى ${st.to}"
            // The same name labels the print job and the document adapter, and it is built from
            // the period's start and end. A4 and colour are preset to match the @page size and the
            // coloured styling.
            pm.print(name, view.createPrintDocumentAdapter(name), PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build())
            // Clears the held reference and signals the caller once the job has been handed off,
            // not when printing or the PDF save completes.
            printWeb = null
            onReady()
        }
    }
    // file:///android_res/ base lets @font-face resolve the bundled IBM Plex Sans
    // Arabic so printed PDFs render Arabic correctly.
    web.settings.allowFileAccess = true
    // Loading begins only here, after the client is attached, so onPageFinished cannot be missed.
    web.loadDataWithBaseURL("file:///android_res/", statementHtml(st, viewerIsShop), "text/html", "utf-8", null)
}

// ══ Date-range statement screen ══════════

private fun today(): LocalDate = LocalDate.now(ZoneId.of("Asia/Aden"))

/**
 * DatePickerDialog counts months from 0, so the month is shifted down by one on the way in and up
 * by one on the way out.
 */
private fun pickDate(context: Context, date: LocalDate, onPicked: (LocalDate) -> Unit) {
    DatePickerDialog(context, { _, y, m, d -> onPicked(LocalDate.of(y, m + 1, d)) },
        date.year, date.monthValue - 1, date.dayOfMonth).show()
}

/**
 * A full-screen dialog in which the current range drives loading and the loaded statement drives
 * the summary, the entry grid and the print button.
 */
@Composable
fun StatementPeriodScreen(
    title: String,
    viewerIsShop: Boolean,
    onClose: () -> Unit,
    load: suspend (String, String) -> PeriodStatement,
) {
    val context = LocalContext.current
    // Index 2 marks the "this month" segment, matching the initial range from the 1st of the month
    // to today.
    var preset by remember { mutableStateOf(2) } // 2 = this month
    var from by remember { mutableStateOf(today().withDayOfMonth(1)) }
    var to by remember { mutableStateOf(today()) }
    var error by remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<PeriodStatement?>(null) }
    var loading by remember { mutableStateOf(false) }
    var preparing by remember { mutableStateOf(false) }

    // Keyed on both dates, so any change cancels the running load and starts a new one. The
    // previous data stays on screen while the new load runs.
    LaunchedEffect(from, to) {
        loading = true; error = null
        // CancellationException is rethrown so that a load replaced by a newer range is not shown
        // as an error. Any other failure becomes an error text produced by problem.
        try { data = load(from.toString(), to.toString()) }
        catch (e: CancellationException) { throw e }
        catch (e: Throwable) { error = problem(e, "تعذر تحميل الكشف.") }
        // Skipped when the load is cancelled; the restarted effect sets loading again at once.
        loading = false
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 20.dp, bottom = 40.dp),
            ) {
                AppTopBar(title, onClose)
                Spacer(Modifier.height(12.dp))
                // Each segment sets both dates in one click handler, and the effect then runs once
                // with the new pair. The custom segment leaves the dates unchanged.
                OSegmented(
                    listOf("اليوم", "7 أيام", "هذا الشهر", "الشهر الماضي", "مخصص"),
                    preset,
                ) { idx ->
                    preset = idx
                    val now = today()
                    when (idx) {
                        0 -> { from = now; to = now }
                        // The seven days include today: on the 10th the range is the 4th to the
                        // 10th.
                        1 -> { from = now.minusDays(6); to = now }
                        2 -> { from = now.withDayOfMonth(1); to = now }
                        3 -> {
                            // The range runs from the 1st of the previous month to the day before
                            // this month's 1st, so months of 28 to 31 days need no special
                            // handling.
                            val first = now.withDayOfMonth(1).minusMonths(1)
                            from = first
                            to = first.plusMonths(1).minusDays(1)
                        }
                        // 4 = custom — the pickers keep the current range below
                    }
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Choosing a start later than the current end moves the end forward to it,
                    // which keeps from no later than to.
                    OutlinedButton(onClick = {
                        preset = 4
                        pickDate(context, from) { d -> from = d; if (to.isBefore(d)) to = d }
                    }, modifier = Modifier.weight(1f)) { Text("من $from") }
                    // The mirror rule applies: choosing an end earlier than the current start
                    // moves the start back to it.
                    OutlinedButton(onClick = {
                        preset = 4
                        pickDate(context, to) { d -> to = d; if (from.isAfter(d)) from = d }
                    }, modifier = Modifier.weight(1f)) { Text("إلى $to") }
                }
                Spacer(Modifier.height(14.dp))
                error?.let { Text(it, color = ORed, fontSize = 13.sp) }
                val st = data
                if (st == null) {
                    // The spinner appears only before the first result arrives; later reloads keep
                    // the previous statement visible instead.
                    if (loading) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // The opening balance is labelled as the balance before the start date,
                        // and the closing card shows the total count for the period.
                        OKpi("بداية الفترة", balanceCell(st.opening, viewerIsShop).first, "الرصيد قبل $from", Modifier.weight(1f))
                        OKpi("نهاية الفترة", balanceCell(st.closing, viewerIsShop).first, "${st.count} حركة في الفترة", Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(10.dp))
                    // reuses the statement grid for the period's entries
                    StatementCard(
                        AccountStatement(
                            balance = st.closing,
                            totalDrawn = st.totalDrawn, totalIn = st.totalIn, totalOut = st.totalOut,
                            entries = st.entries.asReversed(),
                        ),
                        viewerIsShop,
                    )
                    // st.count is the full number of movements and st.entries only the part
                    // returned. This warning matches the one in the printed footer.
                    if (st.truncated) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "الفترة فيها ${st.count} حركة وعُرض أول ${st.entries.size} فقط. اختر فترة أقصر للتفصيل الكامل.",
                            color = OAmber, fontSize = 13.sp,
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    // preparing is cleared by printStatement's onReady callback. Disabling the
                    // button while loading or preparing prevents a second print job and printing a
                    // statement whose range has just changed.
                    Button(
                        onClick = { preparing = true; printStatement(context, st, viewerIsShop) { preparing = false } },
                        enabled = !loading && !preparing,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (preparing) "جاري تجهيز الكشف…" else "طباعة / حفظ PDF") }
                }
            }
        }
    }
}
