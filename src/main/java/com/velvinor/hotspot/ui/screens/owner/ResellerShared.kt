/*
 * Turns account and report data from the server into display text and colours, and renders the
 * shared balance card, statement table, help card, amount dialog and report body for the reseller
 * screens. Amounts arrive as strings and are read with oNum and formatted with oMoney.
 * StatementCard sends each entry through balanceCell, entryTitle, entryDetail and entryWhen to
 * build one DataTable row, then adds a totals footer. The viewerIsShop flag is passed through most
 * of these functions and switches the wording and sign labels between the shop's view and the
 * other side's view of the same account.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.AccountEntry
import com.velvinor.hotspot.data.model.AccountStatement
import com.velvinor.hotspot.data.model.ResellerReport
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.ui.components.HeroGlow
import com.velvinor.hotspot.ui.components.DataTable
import com.velvinor.hotspot.ui.components.TableCell
import com.velvinor.hotspot.ui.components.TableColumn
import com.velvinor.hotspot.ui.theme.Ishaar
import com.velvinor.hotspot.ui.theme.countingText

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** يبني رسالة خطأ واضحة: يحترم رسالة السيرفر حين تكون صالحة. */
fun problem(t: Throwable, fallback: String = "تعذر تنفيذ الطلب. حاول مرة ثانية."): String {
    // Only an ApiException's message is trusted. Any other Throwable, or an ApiException whose
    // message is null or blank, produces the fallback text.
    val message = (t as? ApiException)?.message
    return if (!message.isNullOrBlank()) message else fallback
}

/** النسبة بلا أصفار لا معنى لها: 45 → "45%"، 17.5 → "17.5%". */
fun pct(v: Double): String =
    "${BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()}%"

/** لون الحالة المالية: أخضر "لك"، برتقالي "عليك"، محايد للصفر. */
fun stateTone(balance: Double): Color = when {
    // A tolerance of ±0.004 treats rounding leftovers as zero. For example, 0.003 gets the neutral
    // white, and 0.005 gets OGreen.
    balance > 0.004 -> OGreen
    balance < -0.004 -> OAmber
    else -> Color.White
}

/** بطاقة الرصيد: تدرج، توهّج، رقم ضخم، شارة دين واضحة. */
@Composable
fun AccountHero(
    title: String,
    subtitle: String?,
    balance: String,
    debt: String = "0",
    viewerIsShop: Boolean,
    entries: List<Pair<String, String>> = emptyList(),
) {
    // balance and debt are raw server strings. Both are parsed once here, so the sign checks below
    // compare numbers rather than text.
    val bal = oNum(balance)
    val debtVal = oNum(debt)

    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(Ishaar.HeroBrush),
        contentAlignment = Alignment.TopStart,
    ) {
        // The glow fills the Box behind the Column. It is declared first so the text is drawn on
        // top of it.
        HeroGlow(Modifier.matchParentSize())
        Column(Modifier.padding(20.dp)) {
            // سطر العنوان
            Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
            if (subtitle != null) {
                Text(subtitle, color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp, maxLines = 1)
            }
            Spacer(Modifier.height(14.dp))

            // الرقم الضخم: المهم الآن، بلغة صاحب البقالة
            Text(
                if (viewerIsShop) "رصيدك في الشبكة" else "رصيد البقالة",
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 13.sp,
            )
            Row(verticalAlignment = Alignment.Bottom) {
                // The large figure is clamped at zero, so a negative balance shows 0. The U+200F
                // right-to-left mark keeps the digits in place inside Arabic text, and a null from
                // countingText leaves the figure empty.
                Text(
                    "\u200F" + (countingText(oMoney(maxOf(bal, 0.0).toString())) ?: ""),
                    color = Color.White,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Black,
                )
                Spacer(Modifier.width(6.dp))
                Text("ريال", color = Color.White.copy(alpha = 0.85f), fontSize = 15.sp,
                    fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 7.dp))
            }
            Text(
                if (viewerIsShop) {
                    "تشتري منه كروت هذي الشبكة. ينقص فقط بمشترياتك."
                } else "تشتري منه كروت شبكتك. ينقص فقط بمشترياتها.",
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 12.sp,
            )
            // شريط الدين: لون وتسمية لا تحتاج تفسيراً
            if (debtVal > 0.004) {
                // The debt badge appears only when the parsed debt is above 0.004. A zero or
                // near-zero debt shows no badge at all.
                Spacer(Modifier.height(10.dp))
                // The badge prints oMoney(debt) from the original string, not debtVal. Only the
                // prefix changes with viewerIsShop.
                Text(
                    (if (viewerIsShop) "عليك للشبكة " else "عليها لك ") +
                        "\u200F${oMoney(debt)} ريال",
                    color = Color(0xFF3B2A00),
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFFFFD27A))
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                )
            }
            // صف الأرقام الفرعية
            if (entries.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                    // Each entry gets weight 1f, so all the sub-figures share the row width
                    // equally however many there are. If countingText returns null, the raw value
                    // is shown instead.
                    entries.forEach { (label, value) ->
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(16.dp))
                                .background(Color.White.copy(alpha = 0.16f))
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                        ) {
                            Text(label, color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp, maxLines = 1)
                            Text(countingText(value) ?: value, color = Color.White,
                                fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

/** خلية رصيد الكشف: رصيد لك أخضر، عليك أحمر، صفر محايد. */
fun balanceCell(raw: String, viewerIsShop: Boolean): Pair<String, Color?> {
    // The result is a text/colour pair that StatementCard unpacks into a TableCell. A null colour
    // leaves the cell in its default colour.
    val n = oNum(raw)
    return when {
        // A positive balance is credit for the viewer: the shop sees "لك" and the other side sees
        // "لها", both in green.
        n > 0.004 -> "${if (viewerIsShop) "لك " else "لها "}${oMoney(n.toString())}" to OGreen
        // The sign is removed before formatting, so the amount is always shown positive. The side
        // label alone tells which way the balance goes, with -25 becoming "عليك 25" for the shop,
        // in red.
        n < -0.004 -> "${if (viewerIsShop) "عليك " else "عليها "}${oMoney((-n).toString())}" to ORed
        else -> "0" to null
    }
}

/** عنوان الحركة بلغة صاحب البقالة، حسب من يعرض الكشف. */
fun entryTitle(e: AccountEntry, viewerIsShop: Boolean): String = when (e.kind.lowercase(Locale.ROOT)) {
    "repay_cash" -> if (viewerIsShop) "شحن من صاحب الشبكة" else "شحن رصيد (مدفوع)"
    "repay_wallet" -> if (viewerIsShop) "شحن من محفظتك" else "شحن من محفظتها"
    "draw" -> "شراء كروت"
    "payment_out" -> if (viewerIsShop) "استلمت من الشبكة" else "دفعت للبقالة"
    "debt_wallet" -> if (viewerIsShop) "سداد دين من محفظتك" else "سداد دين من محفظتها"
    "debt_cash" -> if (viewerIsShop) "سداد دين لصاحب الشبكة" else "استلمت من الدين"
    "topup_debt" -> "شحن رصيد بالدين"
    "topup_cancel" -> "إلغاء شحن بالخطأ"
    "adjust" -> "تسوية"
    else -> e.kind
}

/** سطر تفاصيل الحركة: الرقم، الكرت، الطريقة، المرجع، الأثر على الدين. */
fun entryDetail(e: AccountEntry): String {
    // An unrecognised or null method becomes null, and listOfNotNull below then drops it from the
    // detail line.
    val method = e.method?.let {
        when (it) {
            "cash" -> "نقداً"
            "transfer" -> "حوالة"
            "wallet" -> "من المحفظة"
            "debt" -> "بالدين"
            else -> null
        }
    }
    // The sign is read from the text itself. "-50" becomes "الدين −" plus oMoney("50") with a
    // Unicode minus, and "+20" or "20" both become "الدين +" plus the formatted 20.
    val debt = e.debtDelta?.let {
        if (it.startsWith("-")) "الدين −${oMoney(it.drop(1))}" else "الدين +${oMoney(it.removePrefix("+"))}"
    }
    // Blank or null parts are left out, so the line never shows empty separators. StatementCard
    // turns an all-empty result into a null sub-line through ifBlank.
    return listOfNotNull(
        e.number.takeIf { it.isNotBlank() },
        e.item?.takeIf { it.isNotBlank() },
        method,
        e.reference?.takeIf { it.isNotBlank() },
        debt,
        if (e.cancelled) "أُلغي" else null,
    ).joinToString(" · ")
}

/** وقت الحركة بتوقيت عدن، أو النص الخام إذا تعذر تحليله. */
fun entryWhen(e: AccountEntry): String =
    e.at?.let { at ->
        runCatching {
            // The stored instant is moved to the Asia/Aden zone before formatting. If parsing
            // fails, the fallback keeps the first 16 characters and swaps the ISO 'T' for a space.
            OffsetDateTime.parse(at).atZoneSameInstant(ZoneId.of("Asia/Aden"))
                .format(DateTimeFormatter.ofPattern("MM/dd HH:mm", Locale.US))
        }.getOrElse { at.take(16).replace('T', ' ') }
    }.orEmpty()

/** كشف الحساب: جدول الحركات مع صف الإجمالي. */
@Composable
fun StatementCard(st: AccountStatement, viewerIsShop: Boolean) {
    // The weights are relative widths: the description column gets 2.2 parts out of the 7.2 total.
    val columns = listOf(
        TableColumn("التاريخ", 1.1f),
        TableColumn("البيان", 2.2f),
        TableColumn("خارج", 1.2f, numeric = true),
        TableColumn("داخل", 1.2f, numeric = true),
        TableColumn("الرصيد", 1.5f, numeric = true),
    )
    // Each entry's signed delta is split across two columns. A negative delta shows as a positive
    // amount under "خارج" in red, a positive one goes under "داخل" in green, and zero shows a dash
    // in both.
    val rows = st.entries.map { e ->
        val delta = oNum(e.delta)
        // The balance column shows the running balance after this entry, as the server sent it,
        // not a sum computed here.
        val (balText, balClr) = balanceCell(e.balanceAfter, viewerIsShop)
        listOf(
            TableCell(entryWhen(e)),
            TableCell(entryTitle(e, viewerIsShop), entryDetail(e).ifBlank { null }, null, true),
            TableCell(if (delta < 0) oMoney((-delta).toString()) else "—",
                color = if (delta < 0) ORed else null),
            TableCell(if (delta > 0) oMoney(delta.toString()) else "—",
                color = if (delta > 0) OGreen else null),
            TableCell(balText, color = balClr),
        )
    }
    // The outgoing total adds totalDrawn and totalOut. For example, 300 drawn plus 50 paid out
    // shows 350 under "خارج". The last cell shows the statement's closing balance with the same
    // side label and colour as the rows.
    val total = listOf(
        TableCell("الإجمالي"),
        TableCell("${st.entries.size} حركة"),
        TableCell(
            oMoney((oNum(st.totalDrawn) + oNum(st.totalOut)).toString()),
            color = ORed,
        ),
        TableCell(oMoney(st.totalIn), color = OGreen),
        balanceCell(st.balance, viewerIsShop).let { TableCell(it.first, color = it.second) },
    )
    // When entries is empty, rows is empty, and the table shows emptyText while still showing the
    // footer.
    DataTable(
        columns,
        rows,
        emptyText = "ما فيه حركات بعد. أول شحن أو شراء بيظهر هنا برقم مستند.",
        footer = total,
    )
}

/** دليل مبسّط: كيف يشتغل حسابك مع الشبكة، بكلام صاحب البقالة. */
@Composable
fun HowItWorks(viewerIsShop: Boolean) {
    // open lives in remember, so the section stays expanded across recompositions but starts
    // collapsed again when the composable leaves composition.
    var open by remember { mutableStateOf(false) }
    OCard(padding = 14.dp) {
        Row(
            Modifier.fillMaxWidth().clickable { open = !open },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("كيف يشتغل الحساب؟", fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            Text(if (open) "إخفاء" else "عرض", color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // The qualified name calls the standalone AnimatedVisibility rather than a scoped one. The
        // steps are composed only while open is true.
        androidx.compose.animation.AnimatedVisibility(open) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.padding(top = 12.dp)) {
                HowItWorksSteps(viewerIsShop)
            }
        }
    }
}

/** حوار إدخال مبلغ، مع حقول الطريقة والمرجع والملاحظة عند الطلب. */
@Composable
fun AmountDialog(
    title: String,
    hint: String,
    confirm: String,
    withVoucherFields: Boolean = false,
    max: Double? = null,
    onClose: () -> Unit,
    onConfirm: (amount: Double, method: String, reference: String?, note: String?) -> Unit,
) {
    // The four fields are remembered for as long as the dialog stays in composition. Reopening it
    // after it leaves composition starts again from an empty amount and "cash".
    var raw by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var reference by remember { mutableStateOf("") }
    var method by remember { mutableStateOf("cash") }
    // amount is recomputed on every keystroke. Text that does not parse gives null, which keeps
    // the confirm button disabled.
    val amount = raw.toDoubleOrNull()
    // The button is enabled only for a parsed amount above zero, so the amount!! in onClick never
    // sees null. The max check allows 0.001 extra: with max 100, 100.0009 passes and 100.002 is
    // rejected.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            val ok = amount != null && amount > 0 &&
                (max == null || amount <= max + 0.001)
            Button(
                onClick = { onConfirm(amount!!, method,
                    if (method == "transfer") reference.ifBlank { null } else null,
                    note.ifBlank { null }) },
                enabled = ok,
            ) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("إلغاء") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(hint, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                    fontSize = 13.sp)
                OutlinedTextField(raw, { raw = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("المبلغ") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                // Without voucher fields, method stays "cash" and note stays empty, so onConfirm
                // receives "cash" and a null note. The reference is passed only for "transfer" and
                // is otherwise dropped even if typed.
                if (withVoucherFields) {
                    OSegmented(
                        listOf("نقداً", "تحويل"),
                        if (method == "cash") 0 else 1,
                    ) { method = if (it == 0) "cash" else "transfer" }
                    if (method == "transfer") {
                        OutlinedTextField(reference, { reference = it },
                            label = { Text("رقم الحوالة") },
                            modifier = Modifier.fillMaxWidth(), singleLine = true)
                    }
                    OutlinedTextField(note, { note = it },
                        label = { Text("ملاحظة") },
                        modifier = Modifier.fillMaxWidth(), singleLine = true)
                }
            }
        },
    )
}

/** محتوى تقرير الأداء حسب الفترة المختارة. */
@Composable
fun ReportBody(report: ResellerReport, viewerIsShop: Boolean) {
    // The period tab starts at 1, so the report opens on "this month". The indexes match the
    // OSegmented labels: 0 is today, 1 is this month, and any other value is all time.
    var tab by remember { mutableStateOf(1) }
    val sums = when (tab) {
        0 -> report.today
        1 -> report.thisMonth
        else -> report.allTime
    }
    OSegmented(listOf("اليوم", "هذا الشهر", "كل الوقت"), tab) { tab = it }
    Spacer(Modifier.height(12.dp))

    val kv = listOf(
        TableColumn("البند", 2f),
        TableColumn("القيمة", 1.4f, numeric = true),
    )
    val kvRows = listOf(
        listOf(TableCell("عدد الطلبات"), TableCell(oCount(sums.orders))),
        listOf(TableCell("عدد الكروت"), TableCell(oCount(sums.cards))),
        listOf(TableCell("قيمة الكروت بسعر البيع للمشترك"),
            TableCell(oMoney(sums.retailValue))),
        listOf(
            TableCell(if (viewerIsShop) "المبلغ على البقالة (سعر الجملة)" else "دفعت بسعر الجملة"),
            TableCell(oMoney(sums.paid)),
        ),
        listOf(
            TableCell(if (viewerIsShop) "ربح البقالة" else "ربحك"),
            TableCell(oMoney(sums.margin), color = OGreen),
        ),
    )
    // The "صافيك" footer row appears only for the shop viewer and only when the server sent
    // ownerNet. Otherwise the table has no footer.
    val footer = if (viewerIsShop && sums.ownerNet != null) {
        listOf(TableCell("صافيك"), TableCell(oMoney(sums.ownerNet), color = OGreen))
    } else null
    DataTable(kv, kvRows, footer = footer)

    // The reconciliation chip is shown only to the shop viewer and only when reconciled is
    // present. A false value shows the mismatch text in red.
    if (viewerIsShop && report.reconciled != null) {
        Spacer(Modifier.height(10.dp))
        if (report.reconciled) OChip("الحسابات متطابقة ✓", OGreen)
        else OChip(
            "فيه فرق في الحسابات: ${report.mismatch}. تواصل مع الدعم",
            ORed,
            true,
        )
    }

    if (report.byPackage.isNotEmpty()) {
        OSection("حسب الباقة (هذا الشهر)")
        val pkCols = listOf(
            TableColumn("الباقة", 2f),
            TableColumn("الكروت", 0.9f, numeric = true),
            TableColumn("المبلغ", 1.3f, numeric = true),
            TableColumn("الربح", 1.2f, numeric = true),
        )
        // Package rows come from byPackage, which does not follow the selected tab, matching the
        // fixed "this month" section title.
        val pkRows = report.byPackage.map { p ->
            listOf(TableCell(p.name, null, null, true), TableCell(oCount(p.cards)),
                TableCell(oMoney(p.paid)), TableCell(oMoney(p.margin), color = OGreen))
        }
        // The footer totals are summed on the client from the rows shown. Card counts are added
        // directly, while paid and margin are parsed with oNum before adding.
        val pkFooter = listOf(
            TableCell("الإجمالي"),
            TableCell(oCount(report.byPackage.sumOf { it.cards })),
            TableCell(oMoney(report.byPackage.sumOf { oNum(it.paid) }.toString())),
            TableCell(oMoney(report.byPackage.sumOf { oNum(it.margin) }.toString()),
                color = OGreen),
        )
        DataTable(pkCols, pkRows, footer = pkFooter)
    }

    if (report.recent.isNotEmpty()) {
        OSection("آخر الطلبات")
        val recCols = listOf(
            TableColumn("الوقت", 1.1f),
            TableColumn("الباقة", 2f),
            TableColumn("الكروت", 0.8f, numeric = true),
            TableColumn("المبلغ", 1.3f, numeric = true),
        )
        // At most 20 recent orders are listed, whatever the size of report.recent.
        val recRows = report.recent.take(20).map { r ->
            val t = r.at?.let { at ->
                runCatching {
                    // The time is shifted to Asia/Aden as in entryWhen. If parsing fails, only the
                    // first 16 characters are kept, with no 'T' replacement.
                    OffsetDateTime.parse(at).atZoneSameInstant(ZoneId.of("Asia/Aden"))
                        .format(DateTimeFormatter.ofPattern("MM/dd HH:mm"))
                }.getOrElse { at.take(16) }
            }.orEmpty()
            listOf(TableCell(t), TableCell(r.packageName, null, null, true),
                TableCell(oCount(r.cards)), TableCell(oMoney(r.paid)))
        }
        DataTable(recCols, recRows)
    }
}

/** خطوات الشرح حسب الدور. */
@Composable
private fun HowItWorksSteps(viewerIsShop: Boolean) {
}
