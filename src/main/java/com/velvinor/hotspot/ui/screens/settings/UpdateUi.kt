/*
 * Drives the in-app update flow in Compose. UpdateHost starts a quiet check once ready is true and
 * calls AppUpdater again on each resume. While AppUpdater.dialogOpen is set it shows UpdateSheet,
 * which reads AppUpdater.state and AppUpdater.available on every recomposition. The sheet passes
 * them to Hero (animated ring, icon, version and meta line), StatusLine (explanation text), the
 * release notes and Actions, whose buttons call back into AppUpdater to download, install, open
 * the permission screen or dismiss. A mandatory update removes every way of closing the sheet
 * except sending the task to the background. updateRowSubtitle and updateBadge turn the same state
 * into plain values for a settings row.
 */
package com.velvinor.hotspot.ui.screens.settings

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.velvinor.hotspot.update.AppUpdater
import com.velvinor.hotspot.update.UpdateInfo
import com.velvinor.hotspot.update.UpdateState
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

// ألوان اللوحة الخاصة بواجهة التحديث
private val UpdGold = Color(0xFF7C5CFF)
private val UpdGoldLight = Color(0xFFB9A6FF)
/**
 * The dark ink doubles as the hero gradient base and as the text and tint colour on light fills
 * (chip, buttons, icon circle).
 */
private val UpdInk = Color(0xFF15103A)
private val UpdInk2 = Color(0xFF2E2378)
private val UpdRed = Color(0xFFFF5C7A)
/**
 * The green pair replaces the violet ring colours in Hero once the state counts as done.
 */
private val UpdGreen = Color(0xFF2FB36A)
private val UpdGreenLight = Color(0xFF6FE0A0)

// تنسيق حجم الملف بالميجابايت
private fun sizeText(size: Long): String =
    if (size <= 0) "" else String.format(Locale.US, "%.1f MB", size / 1024.0 / 1024.0)

// تحويل تاريخ النشر بصيغة ISO إلى تاريخ عربي مختصر بتوقيت عدن
private fun dateText(iso: String?): String? = iso?.let {
    // Any parse failure, such as a string without an offset, becomes null, so Hero's listOfNotNull
    // drops the date instead of crashing. A null iso short-circuits through let to null, and the
    // "d MMMM" pattern with the Arabic locale gives a day number and a full month name.
    runCatching {
        OffsetDateTime.parse(it)
            .atZoneSameInstant(ZoneId.of("Asia/Aden"))
            .format(DateTimeFormatter.ofPattern("d MMMM", Locale("ar")))
    }.getOrNull()
}

// المضيف العام لمنطق التحديث؛ يبدأ الفحص الصامت ويراقب عودة التطبيق للواجهة
@Composable
fun UpdateHost(ready: Boolean) {
    // The same context is captured by both effects and by the resume coroutine.
    val ctx = LocalContext.current
    // Coroutines launched from this scope are tied to UpdateHost's place in the composition and
    // are cancelled when it leaves.
    val scope = rememberCoroutineScope()
    val lifeOwner = LocalLifecycleOwner.current

    // الفحص الصامت عند الجاهزية
    LaunchedEffect(ready) {
        // Because the effect is keyed on ready, the check runs on each switch to true and does
        // nothing while ready is false.
        if (ready) AppUpdater.checkQuietly(ctx)
    }

    // عند عودة التطبيق للواجهة يُستأنف مسار التحديث
    DisposableEffect(lifeOwner, ready) {
        // The observer captures this effect's ready. Since ready is an effect key, a change
        // disposes this observer and registers a new one, so it never acts on a stale value.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && ready) {
                // The work is launched rather than run inline, so the lifecycle callback returns
                // at once.
                scope.launch { AppUpdater.onResume(ctx) }
            }
        }
        // Adding an observer to a lifecycle that is already resumed replays ON_RESUME to it, so
        // onResume also runs as soon as the effect registers.
        lifeOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps an old lifecycle owner from holding it after the
        // owner or ready changes.
        onDispose { lifeOwner.lifecycle.removeObserver(observer) }
    }

    // Setting dialogOpen to false, as close() and onClose do, takes effect through this condition,
    // which removes the Dialog entirely.
    if (ready && AppUpdater.dialogOpen) UpdateSheet()
}

// الورقة السفلية التي تعرض إصدارك الحالي والجديد وتحكم مسار التحديث
@Composable
private fun UpdateSheet() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // state and info are snapshots from this recomposition, and close() and every button lambda
    // below close over them.
    val state = AppUpdater.state
    val info = AppUpdater.available
    // When nothing is available, info is null and mandatory is false, so an empty or up-to-date
    // sheet can always be dismissed.
    val mandatory = info?.mandatory == true

    // Scrim taps, Dialog dismiss, back and "later" all go through these rules. A mandatory update
    // returns at once. Downloading only hides the sheet. Available with info calls snooze, and
    // what that does to dialogOpen is left to AppUpdater. Every other state, such as Ready, Failed
    // or UpToDate, just hides the sheet.
    fun close() {
        // التحديث الإلزامي لا يُغلق
        if (mandatory) return
        // أثناء التنزيل تُخفى الورقة فقط، والإصدار المتاح يُؤجَّل
        if (state is UpdateState.Downloading) AppUpdater.dialogOpen = false
        else if (info != null && state is UpdateState.Available) AppUpdater.snooze(ctx)
        else AppUpdater.dialogOpen = false
    }

    // Dialog بنافذة طافية تتجاوز العرض الافتراضي للنظام لإظهار البطاقة كاملة
    Dialog(
        onDismissRequest = { close() },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = !mandatory,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The Dialog is configured with dismissOnBackPress off, so back presses reach only this
        // handler. usePlatformDefaultWidth and decorFitsSystemWindows are also off, letting the
        // scrim Box cover the whole screen behind the system bars.
        BackHandler {
            if (mandatory) {
                // التحديث الإلزامي يُصغّر التطبيق بدل الإغلاق
                (ctx as? Activity ?: findActivityForUpdate(ctx))?.moveTaskToBack(true)
            } else {
                close()
            }
        }

        // طبقة تعتيم كاملة الشاشة خلف البطاقة، وبالضغط عليها تُغلق إذا لم يكن التحديث إلزاميًا
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(interactionSource = null, indication = null, enabled = !mandatory) { close() },
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Modifier order matters here. Clipping before the background rounds the top corners.
            // The empty clickable keeps taps off the scrim. Padding after the background lets the
            // surface colour run under the navigation bar while the content is lifted above it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 34.dp, topEnd = 34.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable(interactionSource = null, indication = null) {} // يمتص النقرات فلا تصل للتعتيم
                    .navigationBarsPadding(),
            ) {
                // اللوحة العلوية
                Hero(info = info, state = state, mandatory = mandatory)

                // The middle section is capped at 330dp and scrolls, so long notes scroll while
                // Hero above and the button column below stay fixed. Padding after verticalScroll
                // moves with the content.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 330.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 22.dp),
                ) {
                    Spacer(Modifier.height(18.dp))

                    // نص الوضع الحالي أسفل اللوحة
                    StatusLine(state = state, mandatory = mandatory)

                    // ملاحظات الإصدار الجديد إن توفرت
                    if (info != null && info.notes.isNotEmpty()) {
                        Spacer(Modifier.height(16.dp))
                        Text(
                            "الجديد في هذا الإصدار",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        Spacer(Modifier.height(10.dp))
                        info.notes.forEachIndexed { i, n -> NoteRow(i, n) }
                    }

                    Spacer(Modifier.height(10.dp))

                    // شريط الخصوصية والأمان أسفل الملاحظات
                    Row(
                        modifier = Modifier.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Icon(
                            Icons.Rounded.Shield,
                            null,
                            modifier = Modifier.size(15.dp),
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "من سيرفر إشعار مباشرة، ونتأكد من سلامة الملف قبل التثبيت.",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                            fontSize = 12.sp,
                        )
                    }
                }

                // شريط الأزرار السفلي الثابت
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 22.dp, vertical = 16.dp),
                ) {
                    // onLater follows close()'s rules, including snooze, while onClose always just
                    // clears dialogOpen. Actions hands out onClose only when info is null or the
                    // update is not mandatory.
                    Actions(
                        state = state,
                        info = info,
                        mandatory = mandatory,
                        onUpdate = { scope.launch { AppUpdater.download(ctx) } },
                        onInstall = { scope.launch { AppUpdater.install(ctx) } },
                        onPermission = { AppUpdater.openInstallPermission(ctx) },
                        onLater = { close() },
                        onClose = { AppUpdater.dialogOpen = false },
                    )
                }
            }
        }
    }
}

// لوحة الترويسة بالتدرج وعناصرها البصرية
@Composable
private fun Hero(info: UpdateInfo?, state: UpdateState, mandatory: Boolean) {
    // One infinite transition drives both pulse and spin for as long as Hero stays composed.
    val infinite = rememberInfiniteTransition(label = "glow")
    // نبضة خفيفة للأيقونة دلالة على التحديث المتاح
    val pulse by infinite.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            tween(1600, easing = FastOutSlowInEasing),
            RepeatMode.Reverse,
        ),
        label = "pulse",
    )
    // دوران العلامة أثناء الفحص والتثبيت
    val spin by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(9000, easing = LinearEasing)),
        label = "spin",
    )

    // done fills the ring, turns it green and whitens the icon. It covers Ready, NeedsPermission
    // and UpToDate.
    val done = state is UpdateState.Ready || state is UpdateState.NeedsPermission || state is UpdateState.UpToDate
    val busy = state is UpdateState.Checking || state is UpdateState.Installing
    val dl = state as? UpdateState.Downloading
    // نسبة الحلقة: الحقيقية أثناء التنزيل وممتلئة عند الانتهاء وربع عند الفحص
    val target = dl?.progress ?: when {
        done -> 1f
        busy -> 0.25f
        else -> 0f
    }
    // Animating the target smooths jumps between states and download ticks over 350ms.
    val progress by animateFloatAsState(target, tween(350), label = "p")
    val ringA by animateColorAsState(if (done) UpdGreenLight else UpdGoldLight, tween(400), label = "ra")
    val ringB by animateColorAsState(if (done) UpdGreen else UpdGold, tween(400), label = "rb")

    // Order sets precedence. No info always reads as the generic label, and mandatory wins over
    // Ready.
    val chip = when {
        info == null -> "التحديثات"
        mandatory -> "تحديث إلزامي"
        state is UpdateState.Ready -> "التحديث جاهز"
        else -> "إصدار جديد"
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(250.dp)
            .background(Brush.verticalGradient(listOf(UpdInk2, UpdInk))),
        contentAlignment = Alignment.TopStart,
    ) {
        // طبقة زخرفية: هالة وحلقات رفيعة
        Canvas(Modifier.fillMaxSize()) {
            // The centre sits at 40% of the height. For a 250dp-tall hero on a wider screen,
            // minDimension is the height, so maxR is 155dp and the inner ring 115dp, both in
            // pixels.
            val cx = size.width / 2f
            val cy = size.height * 0.40f
            val maxR = size.minDimension * 0.62f
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(UpdGold.copy(alpha = 0.45f), Color.Transparent),
                    center = Offset(cx, cy),
                    radius = maxR,
                ),
                radius = maxR,
                center = Offset(cx, cy),
            )
            // Two faint 1.5px outlines sit at 0.46 and 0.62 of the smaller side, around the same
            // centre as the glow.
            drawCircle(UpdGold.copy(alpha = 0.10f), radius = size.minDimension * 0.46f, center = Offset(cx, cy), style = Stroke(1.5f))
            drawCircle(UpdGold.copy(alpha = 0.06f), radius = maxR, center = Offset(cx, cy), style = Stroke(1.5f))
        }

        // مقبض السحب
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 10.dp)
                .size(width = 44.dp, height = 5.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Color.White.copy(alpha = 0.25f)),
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // الأيقونة الرئيسة داخل حلقة تقدم دائرية
            Box(contentAlignment = Alignment.Center, modifier = Modifier.size(112.dp)) {
                // Rotating the whole canvas spins the partial arc while busy. The full track
                // underneath looks unchanged by the rotation.
                Canvas(
                    modifier = Modifier
                        .size(112.dp)
                        .rotate(if (busy) spin else 0f),
                ) {
                    // The stroke is converted from dp so the ring keeps the same thickness across
                    // screen densities.
                    val stroke = 5.dp.toPx()
                    drawArc(
                        Color.White.copy(alpha = 0.10f),
                        startAngle = 0f, sweepAngle = 360f, useCenter = false,
                        style = Stroke(stroke),
                    )
                    // Skipping a zero sweep avoids drawing a lone round cap. Because progress is
                    // animated, the arc shrinks to nothing before it disappears.
                    if (progress > 0f) {
                        // The gradient ends on the colour it starts with, so there is no hard seam
                        // where it wraps. The arc begins at -90, the top of the circle.
                        drawArc(
                            brush = Brush.sweepGradient(listOf(ringA, ringB, ringA)),
                            startAngle = -90f,
                            sweepAngle = 360f * progress,
                            useCenter = false,
                            style = Stroke(stroke, cap = StrokeCap.Round),
                        )
                    }
                }
                // Scaling comes before clipping, so the whole disc, border included, pulses.
                Box(
                    modifier = Modifier
                        .size(84.dp)
                        .scale(if (state is UpdateState.Available) pulse else 1f)
                        .clip(CircleShape)
                        .background(Brush.linearGradient(listOf(ringA, ringB)))
                        .border(1.dp, Color.White.copy(alpha = 0.35f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label uses the raw download progress, not the animated value, and toInt
                    // truncates: 0.999 shows 99, and 100 appears only at exactly 1.0.
                    if (dl != null) {
                        Text(
                            "${(dl.progress * 100).toInt()}٪",
                            color = UpdInk,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Black,
                        )
                    } else if (state is UpdateState.Installing) {
                        // Installing shows an indeterminate spinner in place of an icon.
                        CircularProgressIndicator(
                            modifier = Modifier.size(30.dp),
                            color = UpdInk,
                            strokeWidth = 3.dp,
                        )
                    } else {
                        // Only states other than Downloading and Installing reach iconFor here.
                        Icon(
                            iconFor(state),
                            null,
                            modifier = Modifier.size(40.dp),
                            tint = if (done) Color.White else UpdInk,
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            // حبة التصنيف الصغيرة
            Text(
                chip,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (mandatory) UpdRed else UpdGoldLight)
                    .padding(horizontal = 12.dp, vertical = 3.dp),
                color = if (mandatory) Color.White else UpdInk,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            // اسم الإصدار الجديد بخط عريض
            Text(
                info?.let { "إشعار \u200e${it.versionName}" } ?: "إشعار",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Black,
            )
            // The first entry is always present. For a size of 5242880 bytes, sizeText gives "5.0
            // MB". A zero or negative size gives "", which takeIf turns into null so listOfNotNull
            // drops it. With null info, both later entries vanish.
            val meta = listOfNotNull(
                "من \u200e${"1.1".removeSuffix("-debug")}",
                info?.let { sizeText(it.size) }?.takeIf { it.isNotBlank() },
                dateText(info?.publishedAt),
            ).joinToString("  ·  ")
            Text(meta, color = Color.White.copy(alpha = 0.62f), fontSize = 13.sp)
        }
    }
}

/**
 * Checks run top to bottom. The CloudDownload fallback is what Checking and any unlisted state
 * get, since Hero never calls this for Downloading or Installing.
 */
private fun iconFor(state: UpdateState): ImageVector = when {
    state is UpdateState.Ready || state is UpdateState.NeedsPermission -> Icons.Rounded.Check
    state is UpdateState.Failed -> Icons.Rounded.ErrorOutline
    state is UpdateState.UpToDate -> Icons.Rounded.Check
    state is UpdateState.Available -> Icons.Rounded.RocketLaunch
    else -> Icons.Rounded.CloudDownload
}

// نص الحالة الحالية يتغير حسب مسار التنزيل والتثبيت
@Composable
private fun StatusLine(state: UpdateState, mandatory: Boolean) {
    // Each state maps to text plus an optional tint, where null means the theme's onSurface. The
    // specific states come first, so the mandatory wording appears only for states none of them
    // match, such as Available or Checking. Failed shows its own message in red.
    val (text, tint) = when {
        state is UpdateState.Downloading -> "جاري التنزيل. تقدر تكمل استخدام التطبيق، " +
            "والتنزيل يكمل بالخلفية ويوصلك إشعار لما يخلص." to null
        state is UpdateState.Ready ->
            "نزل التحديث وتأكدنا منه. اضغط \"ثبّت الآن\"، وبيطلب أندرويد تأكيد التثبيت." to null
        state is UpdateState.NeedsPermission ->
            "أول مرة بس: اسمح لإشعار بتثبيت التحديثات من الإعداد اللي بيفتح، " +
                "وارجع للتطبيق ويكمل لحاله." to UpdGold
        state is UpdateState.Installing ->
            "اضغط \"تثبيت\" في رسالة أندرويد. التطبيق بيقفل ويرجع بالنسخة الجديدة." to null
        state is UpdateState.Failed -> state.message to UpdRed
        state is UpdateState.UpToDate -> "عندك آخر إصدار." to null
        mandatory -> "نسختك قديمة وما تشتغل مع السيرفر الحالي. التحديث ياخذ دقيقة، " +
            "وكل بياناتك وكروتك تبقى زي ما هي." to UpdRed
        else -> "نسخة أحسن وأسرع. بياناتك وكروتك ورصيدك تبقى زي ما هي." to null
    }
    // The fill is the tint at 6% alpha. The text uses the full tint, or onSurface at 72% when no
    // tint is set.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background((tint ?: MaterialTheme.colorScheme.onSurface).copy(alpha = 0.06f))
            .padding(14.dp),
        color = tint ?: MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
        fontSize = 14.sp,
        textAlign = TextAlign.Start,
        lineHeight = 21.sp,
    )
}

// صف ملاحظة واحدة مع شارة صح دائرية
@Composable
private fun NoteRow(index: Int, text: String) {
    // Top alignment plus the 1dp offset lines the badge up with the first line of text. weight(1f)
    // on the text lets long notes wrap in the width left over.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier
                .offset(y = 1.dp)
                .size(24.dp)
                .clip(CircleShape)
                .background(UpdGold.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Rounded.Check,
                null,
                modifier = Modifier.size(15.dp),
                tint = UpdGold,
            )
        }
        Spacer(Modifier.width(12.dp))
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
    }
}

// أزرار الإجراءات حسب الحالة، مع زر ثانوي عند عدم الإلزام
@Composable
private fun Actions(
    state: UpdateState,
    info: UpdateInfo?,
    mandatory: Boolean,
    onUpdate: () -> Unit,
    onInstall: () -> Unit,
    onPermission: () -> Unit,
    onLater: () -> Unit,
    onClose: () -> Unit,
) {
    // Branch order matters. Null info always yields a single "OK" that just closes. Mandatory
    // hides every secondary button. Downloading and Installing show a disabled primary with an
    // empty handler. Ready and NeedsPermission offer onClose, while Failed and the fallback offer
    // onLater, which may snooze.
    when {
        info == null -> GoldButton("حسناً", enabled = true, onClick = onClose)
        state is UpdateState.Downloading -> {
            GoldButton("جاري التنزيل…", enabled = false, onClick = {})
            if (!mandatory) SoftButton("إخفاء، وكمّل بالخلفية", onClick = onLater)
        }
        state is UpdateState.Installing -> GoldButton("جاري التثبيت…", enabled = false, onClick = {})
        state is UpdateState.Ready -> {
            GoldButton("ثبّت الآن", enabled = true, onClick = onInstall)
            if (!mandatory) SoftButton("بعدين", onClick = onClose)
        }
        state is UpdateState.NeedsPermission -> {
            GoldButton("السماح بالتثبيت", enabled = true, onClick = onPermission)
            if (!mandatory) SoftButton("بعدين", onClick = onClose)
        }
        state is UpdateState.Failed -> {
            GoldButton("حاول مرة ثانية", enabled = true, onClick = onUpdate)
            if (!mandatory) SoftButton("لاحقاً", onClick = onLater)
        }
        else -> {
            GoldButton("تحديث الآن", enabled = true, onClick = onUpdate)
            if (!mandatory) SoftButton("لاحقاً", onClick = onLater)
        }
    }
}

// زر أساسي بتدرج لوني
@Composable
private fun GoldButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // The disabled brush repeats one translucent colour, giving a flat fill with no gradient.
    val brush = if (enabled)
        Brush.horizontalGradient(listOf(UpdGoldLight, UpdGold))
    else
        Brush.horizontalGradient(listOf(UpdGold.copy(alpha = 0.35f), UpdGold.copy(alpha = 0.35f)))
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(brush)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = UpdInk, fontSize = 16.sp, fontWeight = FontWeight.Black)
    }
}

// زر نصي ثانوي بسيط
@Composable
private fun SoftButton(text: String, onClick: () -> Unit) {
    // The gap is emitted by SoftButton itself into the parent Column, so it exists only when a
    // secondary button is shown.
    Spacer(Modifier.height(8.dp))
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Walks the baseContext chain and returns the first Activity found. It returns null once the chain
 * reaches a context that is not a ContextWrapper without passing an Activity.
 */
private fun findActivityForUpdate(context: Context): Activity? {
    var c: Context? = context
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}

// نص صف التحديث داخل شاشة الإعدادات حسب الحالة الراهنة
fun updateRowSubtitle(): String {
    // The state is read once so every branch sees the same value.
    val s = AppUpdater.state
    return when {
        s is UpdateState.Checking -> "جاري التحقق…"
        s is UpdateState.Available -> "يتوفر الإصدار \u200e${s.info.versionName}"
        // Truncation works as in Hero, so 0.999 reads as 99%.
        s is UpdateState.Downloading -> "جاري التنزيل ${(s.progress * 100).toInt()}٪"
        // All three post-download states share one subtitle.
        s is UpdateState.Ready || s is UpdateState.NeedsPermission || s is UpdateState.Installing ->
            "جاهز للتثبيت"
        s is UpdateState.UpToDate -> "عندك آخر إصدار (\u200e1.1)"
        s is UpdateState.Failed -> "تعذر التحقق، اضغط للمحاولة"
        else -> "اضغط للتحقق من وجود تحديث"
    }
}

// إصدار جديد مكتشف يُعرض كشارة صغيرة في صف الإعدادات
fun updateBadge(): UpdateInfo? = when (val s = AppUpdater.state) {
    is UpdateState.Available -> s.info
    is UpdateState.Ready -> s.info
    else -> null
}
