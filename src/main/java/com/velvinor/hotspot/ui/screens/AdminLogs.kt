/*
 * Shows an admin log screen with two tabs, chosen by a saved tab key. The server pane fetches its
 * own pages through viewModel.platformAdmin.serverLogs and holds the result in local state. The
 * API pane instead calls viewModel.loadActivity and reads the rows back from AuthUiState. Each
 * pane reruns its load in a LaunchedEffect keyed on its filter and search text, and waits 350 ms
 * first while the query is non-empty, so a new keystroke cancels the pending request. Rows appear
 * as cards built on LogShell: tapping one toggles per-row open state, revealing CodeBlock sections
 * and a CopyChip that puts a plain-text summary on the clipboard.
 */
package com.velvinor.hotspot.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.ActivityRow
import com.velvinor.hotspot.data.model.ServerLogPage
import com.velvinor.hotspot.data.model.ServerLogRow
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.theme.Ishaar
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

@Composable
fun AdminLogs(state: AuthUiState, viewModel: AuthViewModel) {
    var tab by rememberSaveable { mutableStateOf("server") }
    AdminFilterChips(
        listOf(
            Triple("server", "أخطاء السيرفر", null),
            Triple("api", "الطلبات", null),
        ),
        tab,
    ) { tab = it }
    Spacer(Modifier.height(12.dp))
    // Only the exact key "server" picks the server pane; any other tab value falls through to the
    // API pane.
    if (tab == "server") ServerLogPane(viewModel) else ApiLogPane(state, viewModel)
}

// ═════════════════════════════════════════════════════════════════════════
//  PANE 1 — Server error log
// ═════════════════════════════════════════════════════════════════════════

@Composable
private fun ServerLogPane(viewModel: AuthViewModel) {
    var level by rememberSaveable { mutableStateOf("error") }
    var query by rememberSaveable { mutableStateOf("") }
    // These three use plain remember, not rememberSaveable, so they reset on recreation; the
    // effect below runs on first composition anyway and refetches.
    var data by remember { mutableStateOf<ServerLogPage?>(null) }
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    // Has no meaning of its own: the refresh button bumps it only so the effect restarts when
    // level and query are unchanged.
    var reloadKey by remember { mutableIntStateOf(0) }

    // A change to any key cancels the running block and starts a new one. An empty query skips the
    // delay, so clearing the search or tapping a chip reloads at once.
    LaunchedEffect(level, query, reloadKey) {
        // debounce search typing before hitting the backend
        if (query.isNotEmpty()) delay(350)
        loading = true
        try {
            // The "all" chip sends a null level; "error" and "warn" are passed through as they
            // stand.
            data = viewModel.platformAdmin.serverLogs(
                if (level == "all") null else level,
                query,
            )
            err = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Only err changes here, and data keeps the last good page; the error text is shown
            // only when no page has loaded yet.
            err = e.message ?: "تعذر تحميل السجل."
        }
        // Reached after success or an ordinary failure, but not after cancellation, because that
        // path rethrows above.
        loading = false
    }

    // Copied into a local val so the counters and rows below read one null-checked snapshot of the
    // delegated state.
    val page = data
    // ── counter header ──
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null count is treated as 0 for the tone, so before loading the figure shows a dash on
        // green; 3 errors turn it red.
        LogFigure(
            "أخطاء آخر 24 ساعة",
            page?.last24h?.errors,
            if ((page?.last24h?.errors ?: 0) > 0) LogRed else LogGreen,
            Modifier.weight(1f),
        )
        LogFigure(
            "تحذيرات",
            page?.last24h?.warnings,
            if ((page?.last24h?.warnings ?: 0) > 0) LogAmber else LogGreen,
            Modifier.weight(1f),
        )
    }
    Spacer(Modifier.height(12.dp))
    AdminSearchField(
        query,
        "ابحث في الرسالة أو اسم المهمة",
    ) { query = it }
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            AdminFilterChips(
                listOf(
                    Triple("error", "أخطاء", null),
                    Triple("warn", "تحذيرات", null),
                    Triple("all", "الكل", null),
                ),
                level,
            ) { level = it }
        }
        // The same button shows a spinner while loading is true, and tapping it during a load
        // simply restarts the effect.
        IconButton(onClick = { reloadKey++ }) {
            if (loading) CircularProgressIndicator(
                Modifier.size(18.dp), color = Ishaar.Violet, strokeWidth = 2.dp,
            ) else Icon(Icons.Rounded.Refresh, "تحديث", tint = Ishaar.Violet)
        }
    }
    Spacer(Modifier.height(10.dp))

    val rows = page?.rows ?: emptyList()
    // Branch order matters: an error shows only with no data, then the skeleton, then an empty
    // message whose wording depends on whether the level is "error". Rows are emitted without
    // keys.
    when {
        data == null && err != null -> LogEmpty(err!!, LogRed)
        data == null -> LogSkeleton()
        rows.isEmpty() -> LogEmpty(
            if (level == "error") "ما فيه أخطاء. السيرفر نظيف ✓"
            else "لا توجد سجلات.",
            LogGreen,
        )
        else -> rows.forEach { row -> ServerLogCard(row) }
    }
}

@Composable
private fun ServerLogCard(row: ServerLogRow) {
    val context = LocalContext.current
    // Keyed on row.id so that when a list refresh puts a different row in this position, it starts
    // collapsed instead of inheriting the old expanded flag.
    var open by remember(row.id) { mutableStateOf(false) }
    // "fatal" and "error" share red and "warn" is amber; every other level, including unknown
    // ones, is blue.
    val tone = when (row.level) {
        "fatal", "error" -> LogRed
        "warn" -> LogAmber
        else -> LogBlue
    }
    LogShell(tone, onToggle = { open = !open }) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Levels without a translation are shown as the raw string from the server.
            val label = when (row.level) {
                "fatal" -> "انهيار"
                "error" -> "خطأ"
                "warn" -> "تحذير"
                else -> row.level
            }
            AdminPill(label, tone)
            AdminPill(
                if (row.source == "worker") "المهام الخلفية" else "API",
                LogBlue,
            )
            // Shown only for repeated entries. For example, count 4 gives "×4" wrapped in Unicode
            // left-to-right isolate marks, so the sign and digits keep their order inside the
            // right-to-left layout.
            if (row.count > 1) AdminPill("\u2066×${row.count}\u2069", tone)
            Spacer(Modifier.weight(1f))
            Text(
                logTime(row.at),
                fontSize = 11.5.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = .55f),
            )
        }
        if (!row.context.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                row.context, fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = .75f),
                style = LtrStyle,
            )
        }
        Spacer(Modifier.height(4.dp))
        // Collapsed cards clip the message at 3 lines and expanded ones at 30; the full text,
        // detail included, goes to the clipboard through the copy chip.
        Text(
            row.message,
            fontSize = 13.5.sp,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = if (open) 30 else 3,
            style = LtrStyle,
        )
        AnimatedVisibility(open) {
            Column {
                // If both detail and context are blank, the expanded area stays empty and no copy
                // chip is offered.
                if (!row.detail.isNullOrBlank() || !row.context.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = .08f),
                    )
                    Spacer(Modifier.height(10.dp))
                    // When context is present it becomes a header line; a missing detail is
                    // replaced by a fixed placeholder, while a blank but non-null detail is shown
                    // as it is.
                    CodeBlock(buildString {
                        if (!row.context.isNullOrBlank()) append("── ${row.context} ──\n")
                        append(row.detail ?: "(لا يوجد تتبّع نداءات)")
                    })
                    Row {
                        // The clipboard text is context, then a blank line, the message, another
                        // blank line and the detail, which becomes an empty string when null.
                        CopyChip { copy(context, buildString {
                            if (!row.context.isNullOrBlank()) append("${row.context}\n\n")
                            append("${row.message}\n\n${row.detail ?: ""}")
                        }) }
                    }
                }
            }
        }
    }
}

// ═════════════════════════════════════════════════════════════════════════
//  PANE 2 — API log
// ═════════════════════════════════════════════════════════════════════════

@Composable
private fun ApiLogPane(state: AuthUiState, viewModel: AuthViewModel) {
    // The saveable initial value is read from state.activityRoute only on first composition; later
    // changes to that field do not overwrite what the user typed.
    var query by rememberSaveable { mutableStateOf(state.activityRoute.orEmpty()) }
    var filter by rememberSaveable { mutableStateOf("problems") }

    // Uses the same debounce-by-restart pattern as the server pane, but the results arrive through
    // state rather than a return value.
    LaunchedEffect(filter, query) {
        if (query.isNotEmpty()) delay(350)
        // "errors" passes 500 and "problems" passes 400 as the first argument. The DENIED, AUTH
        // and WRITE chip keys go through unchanged as the third argument, and "all" passes nulls
        // for both.
        when (filter) {
            "errors" -> viewModel.loadActivity(500, query, null)
            "problems" -> viewModel.loadActivity(400, query, null)
            "all" -> viewModel.loadActivity(null, query, null)
            else -> viewModel.loadActivity(null, query, filter)
        }
    }

    AdminSearchField(
        query,
        "مسار، رمز خطأ، رقم IP أو معرّف مستخدم",
    ) { query = it }
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            AdminFilterChips(
                listOf(
                    Triple("problems", "كل المشاكل", null),
                    Triple("errors", "أخطاء 5xx", null),
                    Triple("DENIED", "مرفوض", null),
                    Triple("AUTH", "الدخول", null),
                    Triple("WRITE", "العمليات", null),
                    Triple("all", "الكل", null),
                ),
                filter,
            ) { filter = it }
        }
    }
    Spacer(Modifier.height(10.dp))

    when {
        // The skeleton shows only while nothing is on screen, so a reload keeps the previous rows
        // visible until state changes.
        state.activityLoading && state.activityRows.isEmpty() -> LogSkeleton()
        state.activityRows.isEmpty() ->
            LogEmpty("لا توجد طلبات بهذا الفلتر.", LogGreen)
        else -> state.activityRows.forEach { row -> ApiLogCard(row) }
    }
}

@Composable
private fun ApiLogCard(row: ActivityRow) {
    val context = LocalContext.current
    // Keyed on row.id for the same reason as the server card, because the rows are emitted by
    // position without keys.
    var open by remember(row.id) { mutableStateOf(false) }
    // Checked from the top: 503 is red, 404 amber, and anything under 400 green.
    val tone = when {
        row.status >= 500 -> LogRed
        row.status >= 400 -> LogAmber
        else -> LogGreen
    }
    LogShell(tone, onToggle = { open = !open }) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The status is wrapped in isolate marks so the number lays out left to right in the
            // pill.
            AdminPill("\u2066${row.status}\u2069", tone)
            Text(
                row.method,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = .7f),
            )
            Spacer(Modifier.weight(1f))
            Text(
                logTime(row.at),
                fontSize = 11.5.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = .55f),
            )
        }
        Spacer(Modifier.height(6.dp))
        // For example, "/api/v1/users/me" shows as "/users/me"; a route without that prefix shows
        // unchanged.
        Text(
            // route shown without the common API prefix
            row.route.removePrefix("/api/v1"),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = if (open) 4 else 1,
            style = LtrStyle,
        )
        // The tinted box appears when either the code or the message is non-blank, and each line
        // inside is guarded separately.
        if (!row.errorCode.isNullOrBlank() || !row.errorMessage.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(tone.copy(alpha = .08f))
                    .padding(horizontal = 10.dp, vertical = 7.dp),
            ) {
                if (!row.errorCode.isNullOrBlank())
                    Text(
                        row.errorCode,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = tone,
                        style = LtrStyle,
                    )
                if (!row.errorMessage.isNullOrBlank()) {
                    // Messages in Arabic script keep the default style;
                    // anything else is laid out left-to-right.
                    val rtl = row.errorMessage.any { it.code in 0x0600..0x06FF }
                    Text(
                        row.errorMessage,
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = if (rtl) TextStyle.Default else LtrStyle,
                    )
                }
            }
        }
        // Null parts are dropped before joining, so one name shows alone and two become "user ·
        // network".
        val who = listOfNotNull(row.userName, row.networkName).joinToString(" · ")
        if (who.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                who, fontSize = 12.5.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = .8f),
            )
        }
        // Each null field is left out. A durationMs of 120 becomes "120ms" in isolate marks, and
        // the line is skipped entirely when all three are null.
        val meta = listOfNotNull(
            row.ip,
            row.appVersion?.let { "إصدار $it" },
            row.durationMs?.let { "\u2066${it}ms\u2069" },
        ).joinToString(" · ")
        if (meta.isNotBlank()) Text(
            meta,
            fontSize = 11.5.sp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = .55f),
        )
        // Unlike the server card, the divider always appears when expanded, even if every section
        // below is blank.
        AnimatedVisibility(open) {
            Column {
                Spacer(Modifier.height(10.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = .08f))
                Spacer(Modifier.height(10.dp))
                if (!row.requestBody.isNullOrBlank()) {
                    Text(
                        "الطلب:",
                        fontSize = 11.5.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = .65f),
                    )
                    CodeBlock(row.requestBody)
                }
                if (!row.errorDetail.isNullOrBlank()) {
                    Text(
                        "تتبّع الخطأ:",
                        fontSize = 11.5.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = .65f),
                    )
                    CodeBlock(row.errorDetail)
                }
                if (!row.userAgent.isNullOrBlank()) {
                    Text(
                        "عميل: ${row.userAgent}",
                        fontSize = 10.5.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = .5f),
                        style = LtrStyle,
                    )
                }
                Row {
                    // The summary uses the full route, prefix included, followed by the status.
                    // The code line is added only when errorCode is non-blank, with a null message
                    // written as empty.
                    CopyChip { copy(context, buildString {
                        append("${row.method} ${row.route} ← ${row.status}\n")
                        if (!row.errorCode.isNullOrBlank()) append("${row.errorCode}: ${row.errorMessage.orEmpty()}\n")
                        if (!row.requestBody.isNullOrBlank()) append("\nالطلب:\n${row.requestBody}\n")
                        if (!row.errorDetail.isNullOrBlank()) append("\nالخطأ:\n${row.errorDetail}")
                    }) }
                }
            }
        }
    }
}

// ── shared pieces ───────────────────────────────────────────────────────

@Composable
private fun LogShell(tone: Color, onToggle: () -> Unit, content: @Composable () -> Unit) {
    // Modifier order matters here. The bottom padding comes before clip and background, so the gap
    // between cards is neither painted nor clickable. animateContentSize comes last so that
    // expanding animates the card's height.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onToggle)
            .animateContentSize(),
        verticalAlignment = Alignment.Top,
    ) {
        // The colored stripe gets at least 72 dp of height from heightIn, so it stays visible even
        // when the Row gives fillMaxHeight no bound to fill.
        Box(
            Modifier
                .width(4.dp)
                .heightIn(min = 72.dp)
                .fillMaxHeight()
                .background(tone),
        )
        // The weight lets the content take all the width left after the 4 dp stripe.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 11.dp)) {
            content()
        }
    }
}

/**
 * Displays monospace text inside a box capped at 260 dp tall that scrolls both ways. Because
 * horizontalScroll gives the Text unbounded width, long lines stay unwrapped and scroll sideways
 * instead of stretching the card. The Text uses LtrStyle so code is laid out left to right.
 */
@Composable
internal fun CodeBlock(text: String) {
    // SelectionContainer → long-press selects, native context menu copies.
    SelectionContainer {
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 260.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF14151F))
                .verticalScroll(rememberScrollState())
                .horizontalScroll(rememberScrollState())
                .padding(10.dp),
        ) {
            Text(
                text,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                color = Color(0xFFE6E8F2),
                lineHeight = 16.sp,
                style = LtrStyle,
            )
        }
    }
}

@Composable
internal fun CopyChip(onClick: () -> Unit) {
    // Clip comes before clickable so the ripple and touch target follow the pill shape, and the
    // padding sits inside the clickable area.
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(Ishaar.Violet.copy(alpha = .1f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Rounded.ContentCopy,
            null,
            modifier = Modifier.size(14.dp),
            tint = Ishaar.Violet,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "نسخ",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            color = Ishaar.Violet,
        )
    }
}

@Composable
private fun LogFigure(label: String, value: Int?, tone: Color, modifier: Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(tone.copy(alpha = .10f))
            .padding(14.dp),
    ) {
        // A null value shows an em dash; in this file that happens while no page has loaded.
        Text(
            value?.toString() ?: "—",
            fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold,
            color = tone,
        )
        Text(
            label,
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = .7f),
        )
    }
}

@Composable
private fun LogEmpty(text: String, tone: Color) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(tone.copy(alpha = .08f))
            .padding(horizontal = 16.dp, vertical = 26.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            color = tone,
        )
    }
}

@Composable
private fun LogSkeleton() {
    // Draws four blocks of 78 dp, spaced like the real cards, while the first load is pending.
    repeat(4) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)
                .height(78.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = .06f)),
        )
    }
}

/** Renders an ISO-8601 timestamp in the device's local time; falls back to the raw text. */
internal fun logTime(iso: String): String = runCatching {
    // OffsetDateTime.parse needs an explicit offset. A timestamp without one throws, runCatching
    // catches it, and the raw input is returned unchanged.
    val stamp = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
    // The ar locale gives Arabic month names, and its -u-nu-latn extension asks for Latin digits
    // in the day and time fields.
    stamp.format(DateTimeFormatter.ofPattern("d MMM · HH:mm:ss", Locale.forLanguageTag("ar-u-nu-latn")))
}.getOrDefault(iso)

internal fun copy(context: Context, text: String) {
    // Every failure here, including a missing clipboard service, is swallowed without feedback,
    // and the toast is skipped when setPrimaryClip throws.
    runCatching {
        val cm = context.getSystemService(ClipboardManager::class.java)
        cm?.setPrimaryClip(ClipData.newPlainText("log", text))
        Toast.makeText(context, "انسخ", Toast.LENGTH_SHORT).show()
    }
}

/**
 * The four tones are shared by cards, pills, counters and empty states: red for errors, amber for
 * warnings and 4xx, green for clear, blue for other levels.
 */
private val LogRed = Color(0xFFE5484D)
private val LogAmber = Color(0xFFF59E0B)
private val LogGreen = Color(0xFF1FA35C)
private val LogBlue = Color(0xFF3B82F6)
/**
 * ContentOrLtr takes the direction from the first strong character and falls back to left to
 * right, so paths, traces and identifiers are not reversed by the right-to-left layout.
 */
private val LtrStyle = TextStyle(
    textDirection = TextDirection.ContentOrLtr,
)
