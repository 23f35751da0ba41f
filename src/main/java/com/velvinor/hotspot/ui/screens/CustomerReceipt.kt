/*
 * Renders a customer receipt as a one-page PDF slip 226 points wide, which is about 80 mm, and
 * then either shares it through the system share sheet or sends it to the print service. The slip
 * is drawn once into a Picture so that the height it really uses can be measured. That recording
 * is then replayed onto a PDF page of exactly that height and written to the cache "invoices"
 * folder. Both public entry points catch any failure and show a short Toast instead of throwing.
 * InvoiceSheet is initialised before any drawing starts.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Picture
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.print.PrintAttributes
import android.print.PrintManager
import android.widget.Toast
import androidx.core.content.FileProvider
import com.velvinor.hotspot.data.model.MarketplaceOrder
import com.velvinor.hotspot.data.model.packageDataLabel
import com.velvinor.hotspot.data.model.packageValidityLabel
import java.io.File
import java.io.FileOutputStream
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Customer-facing receipt slip — an 80 mm strip carrying ONLY what the
 * customer may see: the category, data, validity, the card credentials,
 * and the receipt/total.
 */

/** What the customer paid per card. */
fun MarketplaceOrder.officialUnitPrice(): Double? =
    listAmount?.toDoubleOrNull()?.div(quantity.coerceAtLeast(1))
        ?: unitSalePrice.toDoubleOrNull() ?: packageData.denomination.toDoubleOrNull()

/** "yyyy/MM/dd  HH:mm" in local time from an ISO `createdAt`; the raw text if it can't be parsed. */
private fun slipDate(date: String): String =
    runCatching {
        // The text must carry an offset for OffsetDateTime to parse it. A string with no offset,
        // or any other malformed input, throws, and runCatching turns that into the raw text
        // unchanged.
        OffsetDateTime.parse(date)
            .atZoneSameInstant(ZoneId.systemDefault())
            .toLocalDateTime()
            .format(DateTimeFormatter.ofPattern("yyyy/MM/dd  HH:mm", Locale.ROOT))
    }.getOrElse { date }

/** Share the customer receipt as a PDF through the system share sheet. */
fun shareCustomerReceipt(context: Context, order: MarketplaceOrder, shopName: String?) {
    // Any failure here is caught and shown as a Toast, including a file-writing error, a URI
    // outside the FileProvider's configured paths, or a missing activity.
    runCatching {
        val file = createCustomerReceipt(context, order, shopName)
        // The authority must match a FileProvider declared as the package name plus ".files", and
        // that provider's paths must cover cacheDir/invoices, otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this flag the receiving app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(share, "إرسال إيصال الزبون"))
    }.onFailure {
        Toast.makeText(context, "تعذر إنشاء الإيصال الآن.", Toast.LENGTH_SHORT).show()
    }
}

/** Print the customer receipt. */
fun printCustomerReceipt(context: Context, order: MarketplaceOrder, shopName: String?) {
    runCatching {
        // The measured height is returned alongside the file so that the media size matches the
        // page exactly.
        val (file, slipHeight) = createCustomerReceiptSized(context, order, shopName)
        val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // PostScript points to mils.
        val points: (Int) -> Int = { (it * 1000 / 72) }
        val attributes = PrintAttributes.Builder()
            .setMediaSize(
                PrintAttributes.MediaSize(
                    "ishaar_slip",
                    "إيصال 80 مم",
                    points(226),
                    points(slipHeight),
                ),
            )
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        // The job name uses the last eight characters of the order id, or the whole id if it is
        // shorter.
        manager.print("إيصال-${order.id.takeLast(8)}", MarketplaceInvoicePrintAdapter(file), attributes)
    }.onFailure {
        Toast.makeText(context, "تعذر فتح خدمة الطباعة.", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Sharing needs only the file, so the measured height is dropped.
 */
private fun createCustomerReceipt(context: Context, order: MarketplaceOrder, shopName: String?): File =
    createCustomerReceiptSized(context, order, shopName).first

/**
 * Render the slip, size the page to its real content, and return (pdf, heightPt).
 */
private fun createCustomerReceiptSized(context: Context, order: MarketplaceOrder, shopName: String?): Pair<File, Int> {
    InvoiceSheet.init(context)
    val slipWidth = 226

    val picture = Picture()
    // 4000 is only an upper bound for the recording. drawSlip reports how far it actually drew.
    val measured = picture.beginRecording(slipWidth, 4000)
    val contentH = drawSlip(measured, order, shopName)
    picture.endRecording()
    // The slip gets 10 points of bottom slack, then truncates. For example, content of 480.6
    // becomes 490.
    val slipHeight = (contentH + 10f).toInt()

    val document = PdfDocument()
    // The page width matches the recording width, so the replayed picture fills the page across.
    val page = document.startPage(PdfDocument.PageInfo.Builder(slipWidth, slipHeight, 1).create())
    // The page is painted white before the recorded content is laid over it.
    page.canvas.drawColor(Color.WHITE)
    page.canvas.drawPicture(picture)
    document.finishPage(page)

    val dir = File(context.cacheDir, "invoices").apply { mkdirs() }
    // The same order always maps to the same file name, so sharing or printing again overwrites
    // the earlier PDF.
    val file = File(dir, "ishaar-receipt-${order.id.takeLast(8)}.pdf")
    // The finally block closes the document even when writing fails. The failure still propagates
    // to the caller's runCatching.
    try {
        FileOutputStream(file).use { document.writeTo(it) }
    } finally {
        document.close()
    }
    return file to slipHeight
}

/** Draw the slip; returns the content height. */
@Suppress("LongMethod")
private fun drawSlip(c: Canvas, order: MarketplaceOrder, shopName: String?): Float {
    val sheet = InvoiceSheet
    val ink = sheet.ink
    val muted = sheet.muted
    // Only "YER" is replaced by the Arabic word. Any other code is printed as given.
    val cur = if (order.currency == "YER") "ريال" else order.currency
    val slipW = 226f
    val left = 14f
    val right = slipW - 14f
    val center = slipW / 2f

    // y is the running vertical cursor. Each section draws at y and then advances it, so the final
    // value is the content height.
    var y = 27f
    fun rule(yy: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(170, 174, 188); style = Paint.Style.STROKE
            strokeWidth = 0.8f; pathEffect = DashPathEffect(floatArrayOf(4f, 3f), 0f)
        }
        c.drawLine(left, yy, right, yy, p)
    }

    fun row(label: String, value: String, yy: Float, bold: Boolean = false): Float {
        sheet.text(c, label, right, yy, 8.5f, color = muted, width = 80f, maxLines = 1)
        sheet.text(c, value, right - 80f, yy - 0.5f, if (bold) 10f else 9f,
            if (bold) 2 else 1, ink, right - 80f - left, InvoiceSheet.Align.LEFT, 2)
        // The row advances by at least 15 points, or by the wrapped value's measured height plus
        // 5. For example, a value measuring 22 advances y by 27.
        return yy + maxOf(15f, sheet.measure(value, if (bold) 10f else 9f, if (bold) 2 else 1, right - 80f - left) + 5f)
    }

    // Brand.
    sheet.mark(c, center, y, 26f, sheet.accent)
    y += 17f
    sheet.text(c, "إشعار", right, y, 13f, 2, ink, right - left, InvoiceSheet.Align.CENTER)
    y += 18f
    sheet.text(c, order.network.name, right, y, 10.5f, 1, ink, right - left, InvoiceSheet.Align.CENTER)
    y += 16f
    sheet.text(c, "إيصال كرت إنترنت", right, y, 8.5f, color = muted, width = right - left,
        align = InvoiceSheet.Align.CENTER)
    y += 16f
    rule(y); y += 7f

    // Receipt meta.
    y = row("رقم الإيصال", "R-${order.id.takeLast(8).uppercase()}", y)
    // Two extra points are added before the divider beneath the date.
    y = row("التاريخ", slipDate(order.createdAt), y) + 2f
    rule(y); y += 7f

    // Category + the limits.
    y = row("الفئة", order.packageData.name, y, bold = true)
    y = row("البيانات", packageDataLabel(order.packageData.dataAmount, order.packageData.dataUnit), y)
    y = row("الصلاحية", packageValidityLabel(order.packageData.validityValue, order.packageData.validityUnit), y)
    y += 4f

    // Credentials — one framed block per card.
    order.cards.forEachIndexed { index, credential ->
        val usernamePassword = credential.credentialType == "username_password"
        val fields = buildList {
            credential.username?.let { add((if (usernamePassword) "اسم المستخدم" else "رقم الكرت") to it) }
            if (usernamePassword) credential.password?.let { add("كلمة المرور" to it) }
            credential.voucherCode?.let { add("رمز الكرت" to it) }
        }.ifEmpty { listOf("الرقم التسلسلي" to credential.serialNumber) }

        // Each field takes 30 points, plus 18 for the header and 4 of padding. For example, two
        // fields give 18 + 60 + 4 = 82.
        val blockH = 18f + fields.size * 30f + 4f
        val block = RectF(left, y, right, y + blockH)
        c.drawRoundRect(block, 6f, 6f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(246, 245, 252) })
        c.drawRoundRect(block, 6f, 6f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ink; style = Paint.Style.STROKE; strokeWidth = 0.9f
        })
        // The heading is numbered only when the order has more than one card.
        sheet.text(c, if (order.cards.size > 1) "الكرت ${index + 1}" else "بيانات الكرت",
            right - 8f, y + 5f, 8.5f, 2, sheet.accent, right - left - 16f)

        var fy = y + 19f
        fields.forEach { (name, value) ->
            sheet.text(c, name, right - 8f, fy, 7.5f, color = muted, width = right - left - 16f,
                align = InvoiceSheet.Align.CENTER)
            sheet.text(c, value, right - 8f, fy + 9f, 13f, 2, ink, right - left - 16f,
                InvoiceSheet.Align.CENTER, 1)
            fy += 30f
        }
        // A 6 point gap follows each block, so stacked cards never touch.
        y += blockH + 6f
    }
    rule(y); y += 7f

    // Total. The quantity line appears only when more than one card was bought.
    val unit = order.officialUnitPrice()
    // Quantity is coerced to at least 1, the same floor officialUnitPrice uses, so a zero or
    // negative quantity still yields one unit's total.
    val quantity = order.quantity.coerceAtLeast(1)
    if (quantity > 1) {
        // For example, three cards at 500 show "3 × 500 ريال".
        y = row("السعر", "$quantity × ${slipMoney(cur, unit)}", y)
    }
    sheet.text(c, "الإجمالي", right, y + 2f, 10f, 2, ink, 80f)
    // If no unit price can be derived, both the unit and the total show an em dash.
    sheet.text(c, slipMoney(cur, unit?.times(quantity)), right - 80f, y, 14f, 2, ink,
        right - 80f - left, InvoiceSheet.Align.LEFT, 1)
    y += 22f
    rule(y); y += 8f

    // Outlet, when known.
    shopName?.takeIf { it.isNotBlank() }?.let { outlet ->
        sheet.text(c, "نقطة البيع: $outlet", right, y, 8.5f, 1, ink, right - left, InvoiceSheet.Align.CENTER)
        y += 14f
    }
    sheet.text(c, "شكراً لك · احتفظ بالإيصال حتى ينتهي الكرت", right, y, 7.5f, color = muted,
        width = right - left, align = InvoiceSheet.Align.CENTER)
    y += 12f
    sheet.text(c, "صادر من تطبيق إشعار", right, y, 7.5f, color = muted,
        width = right - left, align = InvoiceSheet.Align.CENTER)
    y += 14f
    // The returned height includes every section drawn above, and the caller adds its 10 point
    // margin on top.
    return y
}

/** Amount wrapped in a left-to-right isolate, followed by the currency; an em dash when unknown. */
private fun slipMoney(currency: String, amount: Double?): String =
    if (amount == null) "\u2014" else "\u2066${if (amount % 1.0 == 0.0) "%,.0f".format(Locale.US, amount) else "%,.2f".format(Locale.US, amount)}\u2069 $currency"
