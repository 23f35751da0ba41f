package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.print.PrintHelper
import com.velvinor.hotspot.data.model.WalletTransferInfo
import com.velvinor.hotspot.ui.components.IshaarMark
import com.velvinor.hotspot.util.ArabicAmount
import java.io.File
import java.io.FileOutputStream

/** Raises the document first, then springs the stamp in. */
internal suspend fun animateBankStamp(rise: Animatable<Float, AnimationVector1D>, stamp: Animatable<Float, AnimationVector1D>) {
    // animateTo suspends until the spring settles, so the stamp starts only after the paper has
    // fully risen.
    rise.animateTo(1f, spring(dampingRatio = 0.75f, stiffness = 220f))
    // The lower damping makes this spring overshoot past 1 before settling, which is why the
    // stamp's alpha is clamped where the value is used.
    stamp.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 500f))
}

/** يحوّل بيانات التحويل إلى وثيقة سند تُعرض على الشاشة وتُرسم صورةً. */
internal fun WalletTransferInfo.toDoc() = BankDoc(
    kind = "سند تحويل",
    number = transferNo,
    amount = amount,
    amountWords = amountWords,
    reversed = status == "reversed",
    rows = buildList {
        // Nine rows are always added and two are optional, so a transfer gives 9 to 11 rows; in
        // the PNG that is a height of 1240 + 96·9 = 2104 px up to 2296 px.
        add("رقم العملية" to transferNo)
        add("تاريخ العملية" to isoToLocal(createdAt, "d MMMM yyyy"))
        add("وقت العملية" to isoToLocal(createdAt, "h:mm a"))
        add("نوع العملية" to "تحويل بين حسابات")
        // Missing account numbers and names show an em dash instead of dropping the row, so the
        // row layout stays the same for every transfer.
        add("من حساب" to (fromAccountNo ?: "—"))
        add("اسم المحوِّل" to (fromName ?: "—"))
        add("إلى حساب" to (toAccountNo ?: "—"))
        add("اسم المستفيد" to (toName ?: "—"))
        // The network and note rows appear only when their values are non-null.
        toNetworkName?.let { add("الشبكة" to it) }
        // A fee of zero or less shows the no-fee wording instead of a formatted amount.
        add("رسوم التحويل" to (if (fee > 0) sar(fee) else "بدون رسوم"))
        note?.let { add("البيان" to it) }
    },
)

/**
 * Public entry point that converts the transfer and opens the dialog without a print button,
 * because print keeps its false default.
 */
@Composable
fun TransferReceiptDialog(transfer: WalletTransferInfo, onClose: () -> Unit) =
    BankDocDialog(transfer.toDoc(), onClose)

/** يفتح الوثيقة في حوار ملء الشاشة يرسم خلف أشرطة النظام؛ مع [print] زر طباعتها أيضاً. */
@Composable
internal fun BankDocDialog(doc: BankDoc, onClose: () -> Unit, print: Boolean = false) {
    // The context is read here, outside the dialog content, so the share and print lambdas use
    // this composition's context.
    val ctx = LocalContext.current
    // usePlatformDefaultWidth = false lets the content fill the screen, and decorFitsSystemWindows
    // = false draws it behind the system bars; BankDocContent pads for the status and navigation
    // bars to make up for this.
    Dialog(onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) { BankDocContent(doc, onClose, onShare = { shareBankDoc(ctx, doc) }, onPrint = if (print) ({ printBankDoc(ctx, doc) }) else null) }
}

/**
 * Same content without the dialog and without a print button, for callers that supply their own
 * share action.
 */
@Composable
fun TransferReceiptContent(transfer: WalletTransferInfo, onClose: () -> Unit, onShare: () -> Unit) =
    BankDocContent(transfer.toDoc(), onClose, onShare)

/** شاشة السند: ورقة تهبط إلى مكانها ثم يظهر الخاتم عليها، وزر مشاركة في الأسفل. */
@Composable
internal fun BankDocContent(doc: BankDoc, onClose: () -> Unit, onShare: () -> Unit, onPrint: (() -> Unit)? = null) {
    BankNight {
        // remember keeps both animatables across recompositions, and LaunchedEffect(Unit) starts
        // the animation once when the content enters composition, not on every recomposition.
        val drop = remember { Animatable(0f) }
        val stamp = remember { Animatable(0f) }
        LaunchedEffect(Unit) {
            animateBankStamp(drop, stamp)
        }
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // ── رأس ──
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                BankGlassButton(onClose) {
                    Icon(Icons.Rounded.Close, "إغلاق", tint = Color.White)
                }
                Spacer(Modifier.width(12.dp))
                Text("السند", Modifier.weight(1f), color = Color.White,
                    fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                // The print button exists only when onPrint is non-null, which BankDocDialog
                // arranges only when print is true.
                onPrint?.let {
                    BankGlassButton(it) { Icon(Icons.Rounded.Print, "طباعة السند", tint = Color.White) }
                }
            }

            // ── الوثيقة تهبط وتظهر تدريجياً ──
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 8.dp)
                .graphicsLayer {
                    // translationY is in pixels: at drop 0 the paper sits 500 px lower and
                    // invisible, and at drop 1 it is in place and opaque.
                    translationY = (1f - drop.value) * 500f
                    alpha = drop.value
                }) {
                // The stamp's current value is read during composition, so ReceiptPaper recomposes
                // on every animation frame; its default of 1f draws the stamp already settled.
                ReceiptPaper(doc, stamp = stamp.value)
            }

            // ── مشاركة ──
            Row(Modifier.padding(18.dp).fillMaxWidth().height(58.dp)
                .shadow(16.dp, RoundedCornerShape(18.dp),
                    ambientColor = BankViolet, spotColor = BankViolet)
                .clip(RoundedCornerShape(18.dp)).background(bankBrush)
                .clickable(onClick = onShare),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Share, null, tint = Color.White)
                Spacer(Modifier.width(10.dp))
                Text("مشاركة السند", color = Color.White,
                    fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

/** ورقة السند البيضاء: ترويسة، المبلغ، صفوف البيانات، والخاتم. */
@Composable
private fun ReceiptPaper(doc: BankDoc, stamp: Float = 1f) {
    Column(Modifier.fillMaxWidth()) {
        // Only the top corners are rounded, because the bottom of the paper ends in ZigZagEdge
        // below this column.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
            .background(Color.White)) {
            // شريط متدرج أعلى الورقة
            Box(Modifier.fillMaxWidth().height(6.dp).background(bankBrush))

            // ترويسة: شارة + عنوان + رقم السند
            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(42.dp).clip(RoundedCornerShape(13.dp)).background(bankBrush),
                    contentAlignment = Alignment.Center) {
                    IshaarMark(Color.White, Modifier.size(26.dp))
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("إشعار", color = PaperInk, fontSize = 18.sp, fontWeight = FontWeight.Black)
                    Text(doc.issuer, color = PaperMuted, fontSize = 11.5.sp)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(doc.kind, color = PaperInk, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                    // The document number is forced to left-to-right so its Latin letters and
                    // digits keep their order inside the surrounding right-to-left layout.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        Text(doc.number, color = BankViolet,
                            fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // خط متقطع
            Box(Modifier.padding(horizontal = 18.dp)) { DashedRule(PaperLine) }

            // المبلغ الضخم في الوسط
            Column(Modifier.fillMaxWidth().padding(vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text("المبلغ", color = PaperMuted, fontSize = 12.5.sp)
                Text(sar(doc.amount), color = PaperInk, fontSize = 34.sp, fontWeight = FontWeight.Black)
                // When amountWords is null, the words are built from the whole-riyal part only;
                // toLong() truncates, so 150.75 is spelled as 150. The PNG uses the same fallback.
                Text(doc.amountWords
                        ?: ("فقط ${ArabicAmount.riyals(doc.amount.toLong())} لا غير"),
                    modifier = Modifier.padding(horizontal = 18.dp), color = PaperInk,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            }

            // البيانات صفوف متناوبة الخلفية
            Column(Modifier.padding(horizontal = 12.dp)) {
                // Rows with an even index (0, 2, 4…) get the zebra background, as they do in the
                // PNG.
                doc.rows.forEachIndexed { i, (k, v) ->
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                        .background(if (i % 2 == 0) PaperZebra else Color.White)
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.Top) {
                        // The label column has a fixed 110 dp width and the value takes the rest;
                        // Top alignment keeps a wrapped value level with its label's first line.
                        Text(k, Modifier.width(110.dp), color = PaperMuted, fontSize = 13.sp)
                        Text(v, Modifier.weight(1f), color = PaperInk,
                            fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            Spacer(Modifier.height(18.dp))
            val bad = doc.reversed
            // A reversed document swaps both the stamp colour and its wording.
            val stampInk = if (bad) bankBad else bankOk
            // الخاتم مائل ويصغر من حجم كبير إلى حجمه مع ظهوره تدريجياً
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(if (bad) "عملية معكوسة" else "تمت العملية بنجاح",
                    Modifier
                        .graphicsLayer {
                            rotationZ = -8f
                            // The scale shrinks linearly from 2.2 at stamp 0 to 1.0 at stamp 1,
                            // for example 1.6 at 0.5; an overshoot to 1.1 briefly gives 0.88.
                            scaleX = 2.2f - 1.2f * stamp
                            scaleY = 2.2f - 1.2f * stamp
                            // The clamp keeps alpha within 0–1 while the bouncy spring overshoots.
                            alpha = stamp.coerceIn(0f, 1f)
                        }
                        .border(2.5.dp, stampInk, RoundedCornerShape(10.dp))
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    color = stampInk, fontSize = 17.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.height(16.dp))
            Text("صادر إلكترونياً من تطبيق إشعار ولا يحتاج إلى توقيع.",
                Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                color = PaperMuted, fontSize = 11.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(10.dp))
        }
        ZigZagEdge(Color.White)
    }
}

/** ألوان الورقة. */
private val PaperInk = Color(0xFF111420)
/**
 * These colours match the hex values hard-coded in drawReceiptPng for ink, muted text and zebra
 * rows, so a change to one must be made in both places.
 */
private val PaperMuted = Color(0xFF6B7085)
private val PaperLine = Color(0xFFE3E5EE)
private val PaperZebra = Color(0xFFF6F6FB)

/** يشارك سند التحويل صورةً. */
fun shareTransferReceipt(context: Context, transfer: WalletTransferInfo) =
    shareBankDoc(context, transfer.toDoc())

/**
 * Draws the PNG, turns the file into a content URI through FileProvider, and offers it to other
 * apps through a chooser.
 */
internal fun shareBankDoc(context: Context, doc: BankDoc) {
    try {
        val img = drawReceiptPng(context, doc)
        // The authority must match a FileProvider declared for this package, with paths that cover
        // cacheDir/invoices; otherwise getUriForFile throws and the catch below shows the toast.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", img)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content URI without its own storage
            // access.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, "مشاركة السند"))
    } catch (e: Throwable) {
        // أي فشل في رسم الصورة أو مشاركتها يُبلَّغ للمستخدم برسالة قصيرة
        Toast.makeText(context, "تعذر إنشاء السند.",
            Toast.LENGTH_SHORT).show()
    }
}

/** يطبع السند بخدمة الطباعة في أندرويد: صورته نفسها على ورقة. */
internal fun printBankDoc(context: Context, doc: BankDoc) {
    try {
        // The PNG is written to disk and then decoded back, because drawReceiptPng returns only
        // the file and not the bitmap.
        val img = BitmapFactory.decodeFile(drawReceiptPng(context, doc).path)
        // SCALE_MODE_FIT fits the whole receipt on the page, and the job is named after the
        // document number.
        PrintHelper(context).apply { scaleMode = PrintHelper.SCALE_MODE_FIT }.printBitmap("سند ${doc.number}", img)
    } catch (e: Throwable) {
        Toast.makeText(context, "تعذر فتح خدمة الطباعة.", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Public overload for a transfer; it returns the same cached PNG file.
 */
fun drawReceiptPng(context: Context, transfer: WalletTransferInfo) = drawReceiptPng(context, transfer.toDoc())

/**
 * يرسم السند صورة PNG في مجلد الذاكرة المؤقتة ويعيد ملفها.
 */
internal fun drawReceiptPng(context: Context, doc: BankDoc): File {
    // InvoiceSheet is initialised with the context before its text and mark helpers are called
    // below.
    InvoiceSheet.init(context)
    val c = InvoiceSheet
    val W = 1080f; val M = 64f
    val rows = doc.rows
    val rowH = 96
    // The height is estimated from the row count, for example 10 rows give 1240 + 960 = 2200 px.
    // The bitmap is cropped at the end to the height actually used.
    val H = 1240 + rows.size * rowH
    val bmp = Bitmap.createBitmap(W.toInt(), H, Bitmap.Config.ARGB_8888)
    val cv = Canvas(bmp)
    // This dark fill is the same colour used later under the zigzag teeth, so the cut-off area
    // blends with the background.
    cv.drawColor(0xFF0B0D22.toInt())

    // الورقة
    val paper = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE }
    // The white paper runs almost to the bottom, and its lower part is painted over later once the
    // real content height y is known.
    cv.drawRoundRect(RectF(36f, 36f, W - 36f, H - 60f),
        40f, 40f, paper)
    // شريط متدرج أعلى الورقة
    val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(36f, 0f, W - 36f, 0f,
            intArrayOf(0xFF6A4DF5.toInt(), 0xFF8E5CFF.toInt(), 0xFF4F8CFF.toInt()), null, Shader.TileMode.CLAMP)
    }
    // The clip keeps only a 14 px strip (y 36–50) of a rounded rect drawn with the paper's 40 px
    // radius, so the gradient bar follows the paper's curved top corners.
    cv.save(); cv.clipRect(36f, 36f, W - 36f, 50f)
    cv.drawRoundRect(RectF(36f, 36f, W - 36f, 90f), 40f, 40f, bar)
    cv.restore()

    // شارة + عنوان
    cv.drawRoundRect(RectF(W - M - 100, 90f, W - M, 190f), 28f, 28f, bar)
    c.mark(cv, W - M - 50, 140f, 62f, android.graphics.Color.WHITE)
    c.text(cv, "إشعار", W - M - 124, 96f, 46f, 2, color = 0xFF111420.toInt(),
        width = 420f, maxLines = 1)
    c.text(cv, doc.issuer, W - M - 124, 152f, 28f, color = 0xFF6B7085.toInt(), width = 420f, maxLines = 1)

    // The kind and number are left-aligned, so they sit on the side opposite the badge and title,
    // as in the Compose header.
    c.text(cv, doc.kind, M * 2 - M + 420f, 96f, 44f, 2, color = 0xFF111420.toInt(),
        width = 420f, align = InvoiceSheet.Align.LEFT, maxLines = 1)
    c.text(cv, doc.number, 484f, 152f, 30f, 2, color = 0xFF6A4DF5.toInt(),
        width = 420f, align = InvoiceSheet.Align.LEFT, maxLines = 1)

    // خط متقطع
    val dash = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFD9DCE7.toInt(); strokeWidth = 3f
        pathEffect = DashPathEffect(floatArrayOf(14f, 10f), 0f)
    }
    // The dashed rule spans the two 64 px margins, the same span the centred texts below use (x =
    // W − M with width W − 2M).
    cv.drawLine(M, 230f, W - M, 230f, dash)

    // المبلغ الضخم
    var y = 262f
    c.text(cv, "المبلغ", W - M, y, 30f, color = 0xFF6B7085.toInt(), width = W - M*2,
        align = InvoiceSheet.Align.CENTER, maxLines = 1)
    c.text(cv, sar(doc.amount), W - M, y + 44, 88f, 2, color = 0xFF111420.toInt(),
        width = W - M*2, align = InvoiceSheet.Align.CENTER, maxLines = 1)
    c.text(cv, doc.amountWords
            ?: ("فقط ${ArabicAmount.riyals(doc.amount.toLong())} لا غير"),
        W - M, y + 168, 32f, 1, color = 0xFF111420.toInt(), width = W - M*2,
        align = InvoiceSheet.Align.CENTER, maxLines = 2)
    // After the amount block, y is 540, where the first data row starts.
    y += 278f

    // صفوف البيانات بخلفية متناوبة
    val zebra = Paint().apply { color = 0xFFF6F6FB.toInt() }
    // Each row takes a fixed 96 px: an 88 px zebra band on even rows, a label in the right-hand
    // 300 px, and a value in the remaining 652 px with up to two lines.
    rows.forEachIndexed { i, (k, v) ->
        if (i % 2 == 0) cv.drawRoundRect(RectF(M - 12f, y, W - M + 12f, y + rowH - 8f), 16f, 16f, zebra)
        c.text(cv, k, W - M, y + 26f, 30f, color = 0xFF6B7085.toInt(), width = 300f, maxLines = 1)
        c.text(cv, v, W - M - 300f, y + 24f, 33f, 2, color = 0xFF111420.toInt(),
            width = W - M*2 - 300f, maxLines = 2)
        y += rowH
    }

    // الخاتم بألوانه وزاويته
    y += 40f
    val bad = doc.reversed
    val ink = if (bad) 0xFFE5395F.toInt() else 0xFF16A34A.toInt()
    // The rotation pivots on the centre of the 90 px tall stamp box and uses the same -8° as the
    // Compose stamp.
    cv.save(); cv.rotate(-8f, W/2, y + 45)
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ink; style = Paint.Style.STROKE; strokeWidth = 6f
    }
    // The stamp box is 380 px wide, from x 350 to 730, and its text is centred in that same width.
    cv.drawRoundRect(RectF(W/2 - 190, y, W/2 + 190, y + 90f), 18f, 18f, ring)
    c.text(cv, if (bad) "عملية معكوسة" else "تمت العملية بنجاح",
        W/2 + 190, y + 18f, 40f, 2, color = ink, width = 380f,
        align = InvoiceSheet.Align.CENTER, maxLines = 1)
    cv.restore()
    // With n rows, y here is 720 + 96n, and after the footer step it is 790 + 96n.
    y += 140f

    c.text(cv, "صادر إلكترونياً من تطبيق إشعار ولا يحتاج إلى توقيع.",
        W - M, y, 26f, color = 0xFF6B7085.toInt(), width = W - M*2,
        align = InvoiceSheet.Align.CENTER, maxLines = 1)
    y += 70f

    // حافة مسننة أسفل الورقة
    val teeth = Paint().apply { color = 0xFF0B0D22.toInt() }
    // The dark fill covers the paper below y, so the zigzag drawn next is the paper's only visible
    // bottom edge.
    cv.drawRect(0f, y, W, H.toFloat(), teeth)
    // Each 36 px step goes down to a point 26 px below y and back up, so the 1008 px between x 36
    // and 1044 gives exactly 28 teeth, filled with the paper paint.
    val edge = Path().apply { moveTo(36f, y)
        var x = 36f
        while (x < W - 36f) { lineTo(x + 18f, y + 26f); x += 36f; lineTo(x, y) }
        lineTo(W - 36f, y)
        close()
    }
    cv.drawPath(edge, paper)

    // The crop height is y + 70 = 860 + 96n, always below the estimated 1240 + 96n, so the cap at
    // H does not bind with these constants.
    val out = Bitmap.createBitmap(bmp, 0, 0, W.toInt(), (y + 70f).toInt().coerceAtMost(H))
    val dir = File(context.cacheDir, "invoices").apply { mkdirs() }
    // Every character other than ASCII letters, digits and hyphens becomes an underscore, so
    // "AB/12 3" gives ishaar-AB_12_3.png; the same number overwrites its earlier file.
    val file = File(dir, "ishaar-${doc.number.replace(Regex("[^A-Za-z0-9-]"), "_")}.png")
    // PNG is lossless, so the quality argument does not change the output.
    FileOutputStream(file).use { out.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
