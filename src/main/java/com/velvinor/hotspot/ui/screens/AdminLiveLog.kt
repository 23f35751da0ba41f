/*
 * Renders an admin screen that shows a live, filterable feed of platform events, plus a smaller
 * per-account event list. AdminLiveLog holds the category, severity and search filters in state; a
 * LaunchedEffect keyed on them does a full reload through repo.events, then polls every two
 * seconds for events newer than latestId and prepends them. The polled events are flagged in
 * freshIds so EventRow can flash them briefly. Summary tiles and chips write the same filter
 * state, which restarts the effect. EventDetails is the shared dialog that opens when a row is
 * tapped, and UserActivityPanel reuses EventRow and EventDetails for a single account.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.velvinor.hotspot.data.model.PlatformEvent
import com.velvinor.hotspot.data.model.PlatformEventsSummary
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.theme.countingText
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every displayed timestamp is converted to this zone before formatting, whatever offset the
 * server sent.
 */
private val Yemen = ZoneId.of("Asia/Aden")

/**
 * Ordered filter chips as key to label. The null key is the clear-category chip, and it is passed
 * to repo.events as no category filter. The order here is the order of the chip row.
 */
private val CATEGORIES: List<Pair<String?, String>> = listOf(
    null to "\u0627\u0644\u0643\u0644",
    "auth" to "\u0627\u0644\u062f\u062e\u0648\u0644",
    "money" to "\u0627\u0644\u0645\u0627\u0644",
    "admin" to "\u0627\u0644\u0625\u062f\u0627\u0631\u0629",
    "security" to "\u0627\u0644\u0623\u0645\u0627\u0646",
    "server" to "\u0627\u0644\u062e\u0627\u062f\u0645",
    "account" to "\u0627\u0644\u062d\u0633\u0627\u0628\u0627\u062a",
)

/**
 * Any severity other than the three named ones, including unknown strings, falls back to SevInfo.
 * The same rule applies to the label below.
 */
fun evSeverityColor(s: String): Color = when (s) {
    "critical" -> SevCritical; "warning" -> SevWarning; "notice" -> SevNotice; else -> SevInfo
}
fun evSeverityLabel(s: String) = when (s) {
    "critical" -> "\u062e\u0637\u064a\u0631"; "warning" -> "\u062a\u062d\u0630\u064a\u0631"; "notice" -> "\u0645\u0647\u0645"; else -> "\u0639\u0627\u062f\u064a"
}
/**
 * Looks up the label by key and returns the raw key when there is no entry. The null entry can
 * never match a String, and "network" has an icon below but no entry here, so it shows as the raw
 * word.
 */
fun categoryLabel(c: String) = CATEGORIES.firstOrNull { it.first == c }?.second ?: c

/**
 * Unknown categories, including those without a label in CATEGORIES, get the Person icon.
 */
fun categoryIcon(c: String): ImageVector = when (c) {
    "auth" -> Icons.Rounded.Login
    "money" -> Icons.Rounded.Payments
    "admin" -> Icons.Rounded.AdminPanelSettings
    "security" -> Icons.Rounded.Security
    "server" -> Icons.Rounded.Dns
    "network" -> Icons.Rounded.Router
    else -> Icons.Rounded.Person
}

/**
 * Parses an ISO-8601 string with an offset, moves it to the same instant in the Yemen zone, and
 * formats it with the Arabic locale. On any parse or format failure it returns the input
 * unchanged, so a malformed timestamp is shown raw instead of crashing the row.
 */
fun eventTime(iso: String, pattern: String = "HH:mm:ss"): String = try {
    OffsetDateTime.parse(iso).atZoneSameInstant(Yemen)
        .format(DateTimeFormatter.ofPattern(pattern, Locale("ar")))
} catch (_: Throwable) { iso }

/**
 * Filters survive recreation through rememberSaveable, but the event rows do not; after recreation
 * they are rebuilt by the reload effect. initialQuery lets a caller open the log pre-searched.
 */
@Composable
fun AdminLiveLog(viewModel: AuthViewModel, accent: Color, initialQuery: String? = null) {
    val repo = viewModel.platformAdmin
    var category by rememberSaveable { mutableStateOf<String?>(null) }
    var severity by rememberSaveable { mutableStateOf<String?>(null) }
    // Keying on initialQuery means a new value passed by the caller replaces whatever the user had
    // typed.
    var query by rememberSaveable(initialQuery) { mutableStateOf(initialQuery ?: "") }
    // Deliberately not a key of the effect below: pausing only makes the polling loop skip ticks,
    // and the loop keeps running.
    var live by rememberSaveable { mutableStateOf(true) }

    // Newest first, capped at 400 by the poller, although "load older" can append past that cap.
    val rows = remember { mutableStateListOf<PlatformEvent>() }
    // Ids of recently polled events, in arrival order. An id is removed about 4.2 s after it
    // arrives.
    val freshIds = remember { mutableStateListOf<String>() }
    // Cursor for polling: the newest id the server has reported, sent as `after`.
    var latestId by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var summary by remember { mutableStateOf<PlatformEventsSummary?>(null) }
    var selected by remember { mutableStateOf<PlatformEvent?>(null) }
    val scope = rememberCoroutineScope()

    // أولي + مزامنة الفلاتر عند تغييرها، ثم محرك البث: يسحب الأحداث الجديدة كل ثانيتين
    LaunchedEffect(category, severity, query) {
        // Any change to category, severity or query cancels this effect and starts it again. The
        // 350 ms wait lets each keystroke cancel the run before a request is made. With a blank
        // query the reload starts immediately.
        delay(if (query.isBlank()) 0 else 350) // debounce بسيط للبحث
        loading = true
        // On failure the previous rows are kept, so the list can briefly show results from the old
        // filters next to an error.
        runCatching {
            repo.events(
                category = category, severity = severity,
                q = query.takeIf { it.isNotBlank() }, limit = 120
            )
        }.onSuccess {
            rows.clear(); rows.addAll(it.events); latestId = it.latestId; error = null
        }.onFailure {
            // runCatching would otherwise swallow the cancellation caused by a filter change and
            // record it as an error.
            if (it is CancellationException) throw it
            error = err(it, "\u062a\u0639\u0630\u0631 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0633\u062c\u0644.")
        }
        loading = false
        // A failed summary load sets summary to null, which hides the tile row until a later
        // refresh succeeds.
        summary = runCatching { repo.eventsSummary() }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()

        // Counts only ticks that ran while live, so paused time does not bring the next summary
        // refresh closer.
        var tick = 0
        while (true) {
            delay(2000)
            // Reads the current value of the state on each tick, so toggling takes effect within
            // two seconds without restarting the loop.
            if (live) {
                tick++
                runCatching {
                    repo.events(
                        after = latestId, category = category, severity = severity,
                        q = query.takeIf { it.isNotBlank() }, limit = 100
                    )
                }.onSuccess { page ->
                    if (page.events.isNotEmpty()) {
                        // The server page is inserted at index 0 in the order it arrived, which
                        // assumes the page itself is ordered newest first.
                        rows.addAll(0, page.events)
                        freshIds.addAll(page.events.map { it.id })
                        // Trims the oldest rows. Example: 380 rows plus 30 new gives 410, and
                        // removeRange(400, 410) drops the last 10.
                        if (rows.size > 400) rows.removeRange(400, rows.size)
                        // If the page reports no latestId, the old cursor is kept so the next poll
                        // does not refetch from the start.
                        latestId = page.latestId ?: latestId
                        // The removal runs in the composition scope, not in this effect, so it
                        // still happens if the filters change meanwhile. Because ids are appended
                        // and every batch waits the same 4.2 s, removing from index 0 takes away
                        // roughly the oldest batch first.
                        scope.launch {
                            delay(4200)
                            repeat(page.events.size) {
                                if (freshIds.isNotEmpty()) freshIds.removeAt(0)
                            }
                        }
                    }
                }
                // With a 2000 ms delay, 15 live ticks is about 30 s.
                if (tick % 15 == 0) { // ~30 ثانية
                    // A failed refresh keeps the previous summary instead of hiding the tiles.
                    // Poll failures above are silent too, and the next tick retries with the same
                    // cursor.
                    summary = runCatching { repo.eventsSummary() }.getOrNull() ?: summary
                }
            }
        }
    }

    Column(Modifier.fillMaxWidth()) {
        // لوحة الأرقام
        summary?.let { s ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping the critical tile toggles the critical filter on and off. The warning
                // tile below works the same way.
                SevTile("\u062e\u0637\u064a\u0631", s.severity.critical, SevCritical, Modifier.weight(1f)) {
                    severity = if (severity == "critical") null else "critical"
                }
                SevTile("\u062a\u062d\u0630\u064a\u0631", s.severity.warning, SevWarning, Modifier.weight(1f)) {
                    severity = if (severity == "warning") null else "warning"
                }
                // Sets a fixed search text and the auth category together. Both writes land in one
                // recomposition, so the effect restarts once, after the 350 ms search delay.
                SevTile("\u062f\u062e\u0648\u0644 \u0641\u0627\u0634\u0644", s.failedLogins, SevNotice, Modifier.weight(1f)) {
                    query = "\u0645\u062d\u0627\u0648\u0644\u0629 \u062f\u062e\u0648\u0644 \u0641\u0627\u0634\u0644\u0629"; category = "auth"
                }
                // The total is the sum of the four severity counts from the summary. Tapping it
                // clears every filter.
                SevTile("\u0643\u0644 \u0627\u0644\u0623\u062d\u062f\u0627\u062b", s.severity.info + s.severity.notice + s.severity.warning + s.severity.critical, SevInfo, Modifier.weight(1f)) {
                    severity = null; category = null; query = ""
                }
            }
            Text("\u0622\u062e\u0631 24 \u0633\u0627\u0639\u0629", color = MaterialTheme.colorScheme.onSurface.copy(alpha = .5f),
                fontSize = 11.sp, modifier = Modifier.padding(start = 4.dp, top = 4.dp))
            Spacer(Modifier.height(10.dp))
        }

        // البحث + مفتاح البث
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                AdminSearchField(
                    query,
                    "\u0627\u0628\u062d\u062b: \u0627\u0633\u0645\u060c \u0631\u0642\u0645 \u062c\u0648\u0627\u0644\u060c \u0631\u0642\u0645 \u062d\u0633\u0627\u0628\u060c IP\u2026"
                ) { query = it }
            }
            Spacer(Modifier.width(8.dp))
            // Only flips the flag; the polling loop picks it up on its next tick.
            LiveSwitch(live) { live = !live }
        }

        Spacer(Modifier.height(10.dp))
        // الأصناف
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CATEGORIES.forEach { (key, label) ->
                Chip(label, category == key, accent) { category = key }
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Chip("\u0643\u0644 \u0627\u0644\u0645\u0633\u062a\u0648\u064a\u0627\u062a", severity == null, accent) { severity = null }
            // Each chip sends its key as the severity filter. The label adds a fixed suffix to the
            // severity name.
            listOf("notice", "warning", "critical").forEach { key ->
                Chip("${evSeverityLabel(key)} \u0641\u0623\u0639\u0644\u0649", severity == key, evSeverityColor(key)) { severity = key }
            }
        }

        Spacer(Modifier.height(12.dp))

        when {
            // The loading text shows only when there is nothing to display, so a reload with
            // existing rows keeps the old list on screen.
            loading && rows.isEmpty() -> Text("\u062c\u0627\u0631\u064a \u0627\u0644\u062a\u062d\u0645\u064a\u0644\u2026", color = MaterialTheme.colorScheme.onSurface.copy(alpha = .6f), modifier = Modifier.padding(20.dp))
            // An error is shown only on an empty list; when rows exist, a failed reload is not
            // surfaced.
            error != null && rows.isEmpty() -> Text(error!!, color = SevCritical, modifier = Modifier.padding(20.dp))
            rows.isEmpty() -> Text("\u0644\u0627 \u062a\u0648\u062c\u062f \u0623\u062d\u062f\u0627\u062b \u0628\u0647\u0630\u0647 \u0627\u0644\u0641\u0644\u0627\u062a\u0631.", color = MaterialTheme.colorScheme.onSurface.copy(alpha = .6f), modifier = Modifier.padding(20.dp))
        }

        for (event in rows) {
            // The check runs on every recomposition, so a row loses its highlight as soon as its
            // id is removed from freshIds.
            val highlight = event.id in freshIds
            EventRow(event, highlight) { selected = event }
        }

        // Shown once the list holds at least 100 rows, which means a full 120-row initial page or
        // a list that has grown through polling.
        if (rows.size >= 100) {
            TextButton(
                onClick = { scope.launch {
                    // Uses the oldest shown id as the `before` cursor with the current filters,
                    // and appends up to 60 older events. Failures are ignored.
                    runCatching { repo.events(before = rows.lastOrNull()?.id, category = category, severity = severity, q = query.takeIf { it.isNotBlank() }, limit = 60) }
                        .onSuccess { rows.addAll(it.events) }
                } },
                modifier = Modifier.fillMaxWidth()
            ) { Text("\u062a\u062d\u0645\u064a\u0644 \u0623\u062d\u062f\u0627\u062b \u0623\u0642\u062f\u0645") }
        }
    }

    // The dialog is composed outside the Column, and clearing selected dismisses it.
    selected?.let { event -> EventDetails(event) { selected = null } }
}

@Composable private fun SevTile(label: String, count: Int, color: Color, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier.clip(RoundedCornerShape(16.dp))
            .background(color.copy(alpha = .10f))
            .border(1.dp, color.copy(alpha = .25f), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp)
    ) {
        // Uses countingText's result when it is not null, otherwise the plain number.
        Text(countingText(count.toString()) ?: count.toString(), color = color, fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text(label, color = MaterialTheme.colorScheme.onSurface.copy(alpha = .65f), fontSize = 11.5.sp, maxLines = 1)
    }
}

/**
 * A pill that toggles polling. While live it pulses a red dot; while paused it shows a static
 * dimmed dot.
 */
@Composable private fun LiveSwitch(live: Boolean, onClick: () -> Unit) {
    val infinite = rememberInfiniteTransition(label = "live")
    // Alpha oscillates between 0.35 and 1 every 800 ms, reversing each time. The transition runs
    // even while paused, but its value is ignored then.
    val pulse by infinite.animateFloat(
        0.35f, 1f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "p"
    )
    Row(
        Modifier.clip(RoundedCornerShape(50))
            .background(if (live) SevCritical.copy(alpha = .14f) else MaterialTheme.colorScheme.onSurface.copy(alpha = .08f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(9.dp).graphicsLayer { alpha = if (live) pulse else .4f }
                .clip(CircleShape).background(if (live) SevCritical else SevInfo)
        )
        Spacer(Modifier.width(6.dp))
        Text(if (live) "\u0645\u0628\u0627\u0634\u0631" else "\u0645\u062a\u0648\u0642\u0641", color = if (live) SevCritical else SevInfo,
            fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * A selected chip is filled with the accent colour and shows white text; an unselected chip uses
 * the accent as the text colour on a faint tint.
 */
@Composable private fun Chip(label: String, selected: Boolean, accent: Color, onClick: () -> Unit) {
    Text(
        label,
        color = if (selected) Color.White else accent, fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) accent else accent.copy(alpha = .12f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp)
    )
}

/**
 * When fresh is true the background moves to a tint of the severity colour, and it animates back
 * to the surface colour once fresh turns false, so a new event flashes and then settles.
 */
@Composable
fun EventRow(e: PlatformEvent, fresh: Boolean = false, onClick: () -> Unit) {
    val sev = evSeverityColor(e.severity)
    // حدث جديد يومض بلون الشدة ثم يستقر على لون البطاقة
    val targetBg = if (fresh) sev.copy(alpha = .16f) else MaterialTheme.colorScheme.surface
    val bg by animateColorAsState(
        targetValue = targetBg, animationSpec = tween(900), label = "bg"
    )
    Row(
        Modifier.padding(bottom = 6.dp)
            .fillMaxWidth().heightIn(min = 56.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .clickable(onClick = onClick)
    ) {
        // A severity-coloured stripe on the leading edge. The min height matches the row so the
        // stripe is visible even for short rows.
        Box(Modifier.width(4.dp).fillMaxHeight().heightIn(min = 56.dp).background(sev))
        Column(Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(categoryIcon(e.category), null, Modifier.size(15.dp), tint = sev)
                Spacer(Modifier.width(5.dp))
                Text(categoryLabel(e.category), color = sev, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // Shown only for events with a count above 1, as ×N.
                if (e.count > 1) {
                    Spacer(Modifier.width(6.dp))
                    Text("\u00d7${e.count}",
                        color = sev, fontSize = 11.sp, fontWeight = FontWeight.Black,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(sev.copy(alpha = .14f))
                            .padding(horizontal = 6.dp, vertical = 1.dp))
                }
                Spacer(Modifier.weight(1f))
                val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = .55f)
                // The U+2066 and U+2069 characters are Unicode left-to-right isolate marks, so the
                // digits and slashes keep their order inside right-to-left text.
                Text("\u2066${eventTime(e.at, "d/M HH:mm:ss")}\u2069", color = muted, fontSize = 11.sp)
            }
            Spacer(Modifier.height(3.dp))
            Text(e.message, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 3)
            val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = .55f)
            // Absent parts are dropped before joining. The phone number appears only when there is
            // no name, so a named event shows its name but not its phone.
            val names = listOfNotNull(
                e.name,
                e.accountNo?.let { "\u062d\u0633\u0627\u0628 $it" },
                if (e.name == null && e.phone != null) "\u2066${e.phone}\u2069" else null,
                e.ip?.let { "IP \u2066$it\u2069" }
            ).joinToString(" \u00b7 ")
            if (names.isNotEmpty()) {
                Text(names, color = muted, fontSize = 11.5.sp, maxLines = 1)
            }
        }
    }
}

/**
 * Modal details dialog shared by the live log and the account panel; the caller closes it by
 * clearing its selection.
 */
@Composable private fun EventDetails(event: PlatformEvent, onClose: () -> Unit) {
    val context = LocalContext.current
    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp))
                .background(MaterialTheme.colorScheme.surface)
                .verticalScroll(rememberScrollState())
                .padding(18.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AdminPill(evSeverityLabel(event.severity), evSeverityColor(event.severity))
                Spacer(Modifier.width(6.dp))
                AdminPill(categoryLabel(event.category), SevNotice)
                Spacer(Modifier.weight(1f))
                Text("#${event.id}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = .5f))
            }
            Spacer(Modifier.height(10.dp))
            SelectionContainer { Text(event.message, fontSize = 15.sp, fontWeight = FontWeight.Black) }
            Spacer(Modifier.height(12.dp))
            // Label and value pairs. The time and the action are always present; every other pair
            // is dropped by listOfNotNull when its field is null or the count is 1.
            val rows = listOfNotNull(
                "\u0627\u0644\u0648\u0642\u062a" to eventTime(event.at, "EEEE d MMMM yyyy \u00b7 HH:mm:ss"),
                event.name?.let { "\u0627\u0644\u0627\u0633\u0645" to it },
                event.accountNo?.let { "\u0631\u0642\u0645 \u0627\u0644\u062d\u0633\u0627\u0628" to it },
                event.phone?.let { "\u0627\u0644\u062c\u0648\u0627\u0644" to it },
                event.ip?.let { "\u0639\u0646\u0648\u0627\u0646 IP" to it },
                event.amount?.let { "\u0627\u0644\u0645\u0628\u0644\u063a" to "${riyal(it)} \u0631\u064a\u0627\u0644" },
                if (event.count > 1) "\u0627\u0644\u062a\u0643\u0631\u0627\u0631" to "${event.count} \u0645\u0631\u0629" else null,
                "\u0627\u0644\u0631\u0645\u0632" to event.action,
                event.device?.let { "\u0627\u0644\u062c\u0647\u0627\u0632" to it }
            )
            for ((label, value) in rows) {
                Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                    Text(label, color = MaterialTheme.colorScheme.onSurface.copy(alpha = .55f),
                        fontSize = 12.5.sp, modifier = Modifier.width(92.dp))
                    SelectionContainer { Text(value, fontSize = 12.5.sp, fontWeight = FontWeight.Bold) }
                }
            }
            // Null values are removed first, and the section is shown only if at least one entry
            // remains.
            event.data?.filterValues { it != null }?.takeIf { it.isNotEmpty() }?.let { data ->
                Spacer(Modifier.height(8.dp))
                Text("\u062a\u0641\u0627\u0635\u064a\u0644", fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                SelectionContainer {
                    Text(data.entries.joinToString("\n") { "${it.key}: ${it.value}" }, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Copies a single " | "-separated line with an ISO-style date. Fields that are
                // null are left out, so the position of a field in the copied text can shift.
                TextButton(onClick = {
                    copyToClipboard(context, "\u0627\u0644\u062d\u062f\u062b", listOfNotNull(
                        eventTime(event.at, "yyyy-MM-dd HH:mm:ss"), event.message,
                        event.name, event.accountNo, event.phone, event.ip
                    ).joinToString(" | "))
                }) { Text("\u0646\u0633\u062e") }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onClose) { Text("\u0625\u063a\u0644\u0627\u0642") }
            }
        }
    }
}

/** أحداث الحساب المعروض. */
@Composable
fun UserActivityPanel(viewModel: AuthViewModel, userId: String) {
    // Keyed on userId, so switching accounts resets the list to null and shows the loading text
    // until the new fetch finishes.
    val rows = remember(userId) { mutableStateOf<List<PlatformEvent>?>(null) }
    var selected by remember { mutableStateOf<PlatformEvent?>(null) }
    LaunchedEffect(userId) {
        // A failed fetch becomes an empty list, so an error looks the same as an account with no
        // events.
        rows.value = runCatching { viewModel.platformAdmin.events(userId = userId, limit = 60).events }.getOrDefault(emptyList())
    }
    val list = rows.value
    // null means still loading, empty means loaded with no events. The panel shows up to 60 events
    // with no polling.
    if (list == null) {
        Text("\u062c\u0627\u0631\u064a \u0627\u0644\u062a\u062d\u0645\u064a\u0644\u2026", fontSize = 13.sp)
    } else if (list.isEmpty()) {
        Text("\u0644\u0627 \u062a\u0648\u062c\u062f \u0623\u062d\u062f\u0627\u062b \u0645\u0633\u062c\u0644\u0629 \u0644\u0647\u0630\u0627 \u0627\u0644\u062d\u0633\u0627\u0628 \u0628\u0639\u062f.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = .6f), fontSize = 13.sp)
    } else {
        list.forEach { event -> EventRow(event) { selected = event } }
    }
    selected?.let { event -> EventDetails(event) { selected = null } }
}
