/*
 * Builds a PDF invoice for a marketplace order and sends it either to a share chooser or to the
 * system print dialog. Both entry points call createMarketplaceInvoice, which renders the invoice
 * twice: once into a throwaway PdfDocument only to count pages, then again to write the file under
 * the cache "invoices" folder. drawInvoice draws the header, facts, parties, line item, totals, an
 * optional cards table and notes. It tracks a running y coordinate and opens a new page whenever
 * content would pass the bottom limit. InvoiceSheet does all the drawing and is initialised with
 * the context before each render.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.pdf.PdfDocument
import android.print.PrintAttributes
import android.print.PrintManager
import android.widget.Toast
import androidx.core.content.FileProvider
import com.velvinor.hotspot.data.model.MarketplaceOrder
import com.velvinor.hotspot.data.model.MarketplaceOrderPackage
import com.velvinor.hotspot.data.model.PurchasedCardCredentials
import com.velvinor.hotspot.data.model.packageDataLabel
import com.velvinor.hotspot.data.model.packageValidityLabel
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max

// --- Invoice rendering (PdfDocument canvas) ---

private typealias C = InvoiceSheet.Column

/** Formats an ISO-8601 timestamp in local time; falls back to the raw text when it can't be parsed. */
private fun String.invoiceDate(): String = runCatching {
    // The parsed instant is moved to the device's zone before formatting, so an offset timestamp
    // prints as local clock time; any parse error returns the original string unchanged.
    OffsetDateTime.parse(this)
        .atZoneSameInstant(ZoneId.systemDefault())
        .toLocalDateTime()
        .format(DateTimeFormatter.ofPattern("yyyy/MM/dd  HH:mm", Locale.ROOT))
}.getOrDefault(this)

/** حوار مشاركة/حفظ الفاتورة بصيغة PDF عبر FileProvider. */
fun shareMarketplaceInvoice(
    context: Context,
    order: MarketplaceOrder,
    appName: String,
    buyer: String? = null,
    buyerPhone: String? = null,
) {
    // Building the file, resolving the URI and starting the chooser all sit inside runCatching, so
    // a failure at any step shows the toast instead of crashing.
    runCatching {
        val file = createMarketplaceInvoice(context, order, appName, buyer, buyerPhone)
        // getUriForFile throws when no provider with this authority covers the file, and that
        // failure ends in onFailure.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this flag the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "مشاركة فاتورة الكرت"))
    }.onFailure {
        Toast.makeText(context, "تعذر إنشاء الفاتورة الآن.", Toast.LENGTH_SHORT).show()
    }
}

/** يفتح حوار الطباعة للفاتورة. */
fun printMarketplaceInvoice(
    context: Context,
    order: MarketplaceOrder,
    appName: String,
    buyer: String? = null,
    buyerPhone: String? = null,
) {
    runCatching {
        val file = createMarketplaceInvoice(context, order, appName, buyer, buyerPhone)
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // The job name uses the last 8 characters of the order id, and the adapter receives the
        // already finished file.
        printManager.print(
            "فاتورة-${order.id.takeLast(8)}",
            MarketplaceInvoicePrintAdapter(file),
            PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build(),
        )
    }.onFailure {
        Toast.makeText(context, "تعذر فتح خدمة الطباعة.", Toast.LENGTH_SHORT).show()
    }
}

/** Builds the invoice PDF (A4 portrait) and returns its file. */
private fun createMarketplaceInvoice(
    context: Context, order: MarketplaceOrder, appName: String, buyerName: String? = null, buyerPhone: String? = null,
): File {
    // InvoiceSheet is initialised on every call, before either drawing pass uses it.
    InvoiceSheet.init(context)
    val directory = File(context.cacheDir, "invoices").apply { mkdirs() }
    // The name depends only on the order id's tail, so regenerating the same order overwrites the
    // earlier file.
    val file = File(directory, "ishaar-invoice-${order.id.takeLast(8)}.pdf")
    // Pass 1 counts the pages for the footers; pass 2 writes the file.
    val total = PdfDocument().let { doc -> try { drawInvoice(doc, order, buyerName, buyerPhone, 0) } finally { doc.close() } }
    // The second pass receives the real page count, so its footers can show "page n of total".
    val document = PdfDocument()
    try {
        drawInvoice(document, order, buyerName, buyerPhone, total)
        // use closes the stream, and the finally block closes the document even when writing
        // throws.
        FileOutputStream(file).use { document.writeTo(it) }
    } finally {
        document.close()
    }
    return file
}

/**
 * Returns the last page number. With totalPages 0, each footer falls back to max(0, pageNumber),
 * which is the current page.
 */
private fun drawInvoice(
    document: PdfDocument, order: MarketplaceOrder, buyerName: String?, buyerPhone: String?, totalPages: Int,
): Int {
    val sheet = InvoiceSheet
    // Only the YER code is replaced by an Arabic word; every other currency code is printed as is.
    val currency = if (order.currency == "YER") "ريال" else order.currency
    val orderCode = order.id.takeLast(8)
    val invoiceNumber = "INV-" + orderCode.uppercase()
    val onCredit = order.onCredit
    val footerLine = "فاتورة إلكترونية صادرة من نظام إشعار ولا تحتاج إلى ختم أو توقيع · طُبعت في " +
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm", Locale.ROOT))
    val pkg = order.packageData
    val dataLabel = packageDataLabel(pkg.dataAmount, pkg.dataUnit)
    val validityLabel = packageValidityLabel(pkg.validityValue, pkg.validityUnit)
    // Clamping to 1 keeps the unit-price division and the quantity cell from ever using zero.
    val quantity = order.quantity.coerceAtLeast(1)
    // listAmount is preferred and totalAmount is the fallback. For example, a list total of 3000
    // with quantity 3 gives a unit price of 1000. If neither parses, the unit price comes from
    // unitSalePrice instead.
    val listTotal = order.listAmount.toNumericOrNull() ?: order.totalAmount.toNumericOrNull()
    val unitSale = if (listTotal != null) listTotal / quantity else order.unitSalePrice.toNumericOrNull()
    // A missing or non-numeric discount counts as zero.
    val discount = order.customerDiscount.toNumericOrNull() ?: 0.0
    val total = order.totalAmount.toNumericOrNull()

    // A4 page in points.
    val pageWidth = 595
    val pageHeight = 842
    // Content stops 70 points above the page edge, which leaves room for the footer.
    val contentBottom = 772f
    // The checks run in order: cancelled first, then any status other than completed, then credit.
    // Only a completed order paid from the wallet gets the success colour.
    val status = when {
        order.status == "cancelled" -> "فاتورة ملغاة" to sheet.warn
        order.status != "completed" -> "قيد التنفيذ" to sheet.warn
        onCredit -> "مدفوعة من رصيد نقطة البيع" to sheet.warn
        else -> "مدفوعة بالكامل من المحفظة" to sheet.success
    }
    var pageNumber = 1
    var page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
    var canvas = page.canvas

    val title = if (onCredit) "فاتورة نقطة بيع" else "فاتورة شراء"
    val subtitle = if (onCredit) "نسخة نقطة البيع · لا تُسلَّم للزبون" else "فاتورة إلكترونية · نسخة العميل"
    // Each sheet call takes the current y and returns the y below what it drew, so the calls must
    // stay in this order.
    var y = sheet.header(canvas, title, subtitle, "رقم الفاتورة  $invoiceNumber")

    y = sheet.factStrip(
        canvas,
        y,
        listOf(
            "رقم الفاتورة" to invoiceNumber,
            "تاريخ الإصدار" to order.createdAt.invoiceDate(),
            "طريقة الدفع" to if (onCredit) "رصيد نقطة البيع" else "رصيد المحفظة",
            "عدد الكروت" to quantity.toString(),
        ),
    )

    // Parties — selling point ← customer.
    val sellerLines = buildList {
        add("الشبكة" to order.network.name)
        add("المنصة" to "إشعار")
        order.completedAt?.let { add("وقت التسليم" to it.invoiceDate()) }
    }
    val buyerLines = buildList {
        add("الاسم" to (buyerName?.takeIf { it.isNotBlank() } ?: "—"))
        // The left-to-right mark keeps the phone digits in order inside right-to-left text.
        buyerPhone?.takeIf { it.isNotBlank() }?.let { add("رقم الجوال" to "\u200E$it") }
        // The delivery number is listed only when it differs from the buyer's own phone.
        order.phoneNumber?.takeIf { it.isNotBlank() && it != buyerPhone }?.let { add("رقم الاستلام" to "\u200E$it") }
    }
    y = sheet.parties(canvas, y, "البائع", sellerLines, "العميل", buyerLines)

    // Line item.
    y = sheet.section(canvas, "تفاصيل الفاتورة", y)
    val lineCols = listOf(
        C("م", 0.5f, true), C("الوصف", 3.6f), C("الكمية", 0.9f, true),
        C("سعر الوحدة", 1.4f, true), C("الإجمالي", 1.5f, true),
    )
    y = sheet.tableHead(canvas, y, lineCols)
    y = sheet.tableRow(
        canvas,
        y,
        lineCols,
        listOf(
            "1",
            "كرت إنترنت — فئة ${pkg.name}\n${order.network.name} · $dataLabel · $validityLabel",
            quantity.toString(),
            unitSale.formatNumber(currency),
            listTotal.formatNumber(currency),
        ),
        false,
    )
    // Adds a 14-point gap between the line-item table and the totals.
    y += 14f

    // toLong drops any fraction, so a total of 1500.75 is spelled as 1500; a null total is spelled
    // as zero.
    val words = "فقط ${(total ?: 0.0).toLong().arabicWords()} ${if (order.currency == "YER") "ريال يمني" else currency} لا غير"
    val breakdown = listOf(
        (if (onCredit) "بالسعر الرسمي" else "المجموع") to listTotal.formatNumber(currency),
        (if (onCredit) "ربح نقطة البيع" else "خصم التطبيق") to
            (if (discount > 0.0) "− ${discount.formatNumber(currency)}"
            else 0.0.formatNumber(currency)),
    )
    y = sheet.totals(
        canvas, y, breakdown,
        (if (onCredit) "على حساب النقطة" else "الإجمالي المدفوع") to total.formatNumber(currency),
        words,
        status.first, status.second,
    )

    // Card credentials — only when the order has cards.
    val cards = order.cards
    if (cards.isNotEmpty()) {
        // A password column is needed only for cards of type username_password that actually carry
        // a password.
        val hasPass = cards.any { it.credentialType == "username_password" && !it.password.isNullOrBlank() }
        val hasVoucher = cards.any { !it.voucherCode.isNullOrBlank() }
        val hasUser = cards.any { !it.username.isNullOrBlank() }
        // A serial number counts only when it differs from the username, so the same value is not
        // printed twice.
        val hasSerial = cards.any { !it.serialNumber.isBlank() && it.serialNumber != it.username }

        // Only the credential columns that at least one card fills are shown.
        val cols = mutableListOf(C("م", 0.5f, true))
        // When no card has a password, the username column is labelled as the card number instead.
        if (hasUser) cols.add(C(if (hasPass) "اسم المستخدم" else "رقم الكرت", 2.4f, true, true))
        if (hasPass) cols.add(C("كلمة المرور", 2.0f, true, true))
        if (hasVoucher) cols.add(C("رمز الكرت", 2.0f, true, true))
        // The serial column also appears when there is no username column, so every row still
        // carries an identifier.
        if (hasSerial || !hasUser) cols.add(C("الرقم التسلسلي", 2.0f, true))
        cols.add(C("الفئة", 1.4f, true))

        // Finishes the current page with its footer, opens the next page and reassigns the
        // captured page, canvas and y, so later drawing goes to the new page.
        fun startCardsPage() {
            sheet.footer(canvas, footerLine, pageNumber, max(totalPages, pageNumber))
            document.finishPage(page)
            pageNumber++
            page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
            canvas = page.canvas
            y = sheet.header(canvas, title, "تابع — بيانات الكروت", "رقم الفاتورة  $invoiceNumber")
        }

        val firstRowHeight = sheet.rowHeight(
            cols,
            cardCells(hasUser, hasPass, hasVoucher, hasSerial, pkg, 0, cards[0]),
        )
        // Reserves 22 points for the section title, 24 for the table head and the first row's
        // height, so the heading never sits alone at the bottom of a page.
        if (y + 22f + 24f + firstRowHeight > contentBottom) startCardsPage()
        y = sheet.section(canvas, "بيانات الكروت المسلّمة (${cards.size})", y, "كل كرت يُستخدم بالبيانات المكتوبة أمامه")
        y = sheet.tableHead(canvas, y, cols)
        cards.forEachIndexed { index, cred ->
            val cells = cardCells(hasUser, hasPass, hasVoucher, hasSerial, pkg, index, cred)
            // Each row is measured before it is drawn. If it would overflow, a new page starts
            // with a repeated section title and table head.
            if (y + sheet.rowHeight(cols, cells) > contentBottom) {
                startCardsPage()
                y = sheet.section(canvas, "بيانات الكروت المسلّمة (تابع)", y)
                y = sheet.tableHead(canvas, y, cols)
            }
            // Odd indexes pass true, which alternates the row styling.
            y = sheet.tableRow(canvas, y, cols, cells, index % 2 == 1)
        }
        y += 16f
    }

    // Notes.
    val notes = listOf(
        "تقدر تتحقق من هذه الفاتورة في تطبيق إشعار ← العمليات برقمها $invoiceNumber.",
        "بيانات الكروت سرية مثل النقود: لا ترسلها إلا لصاحبها.",
        "احتفظ بالفاتورة كإثبات للشراء.",
    )
    // The notes block is estimated at 22 + 15 per note + 10 points, with 2 points of slack. With 3
    // notes that is 77, so a new page starts when y exceeds 697.
    if (y + 22f + notes.size * 15f + 10f > contentBottom + 2f) {
        sheet.footer(canvas, footerLine, pageNumber, max(totalPages, pageNumber))
        document.finishPage(page)
        pageNumber++
        page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
        canvas = page.canvas
        y = sheet.header(canvas, title, "تابع", "رقم الفاتورة  $invoiceNumber")
    }
    sheet.notes(canvas, y, notes)

    // The last page receives its footer here and is finished before returning.
    sheet.footer(canvas, footerLine, pageNumber, max(totalPages, pageNumber))
    document.finishPage(page)
    // This count is what the first pass hands to the second pass as totalPages.
    return pageNumber
}

/**
 * Null, blank or non-numeric text all become null.
 */
private fun String?.toNumericOrNull(): Double? = this?.toDoubleOrNull()

/**
 * The cells follow the same flags and order as the cols list built in drawInvoice; changing one
 * without the other misaligns the table.
 */
private fun cardCells(
    hasUser: Boolean, hasPass: Boolean, hasVoucher: Boolean, hasSerial: Boolean,
    pkg: MarketplaceOrderPackage, index: Int, cred: PurchasedCardCredentials,
): List<String> = buildList {
    // Row numbers start at 1.
    add((index + 1).toString())
    if (hasUser) add(cred.username ?: "—")
    if (hasPass) add(cred.password ?: "—")
    if (hasVoucher) add(cred.voucherCode ?: "—")
    if (hasSerial || !hasUser) add(cred.serialNumber)
    add(pkg.name)
}

private fun Double?.formatNumber(currency: String): String = if (this == null) {
    "—"
} else {
    // Whole values print with no decimals and fractional values with two, using US digit grouping:
    // 1500.0 gives "1,500" and 1500.5 gives "1,500.50". The left-to-right mark keeps the number
    // before the currency in right-to-left text.
    val core = if (this % 1.0 == 0.0) String.format(Locale.US, "%,.0f", this) else String.format(Locale.US, "%,.2f", this)
    "\u200E$core $currency"
}
