/*
 * Draws the device usage monitor: a setup gate, then a tab row whose chosen tab is drawn through
 * UsageTabContent, along with the overview, apps, live and firewall tab bodies. Every tab reads
 * the same UsageMonitorViewModel state flow through collectAsState and sends user actions back as
 * calls on that model. The screen itself keeps UI flags such as the open settings card, the range
 * picker, the touched chart column and the firewall's confirm cards. The overview and live lists
 * are built by plain functions over a LazyListScope, reached through OverviewTabList and
 * LiveTabList, which capture the figures computed here.
 */
package com.velvinor.hotspot.ui.screens.usage

import android.app.Activity
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.IshaarCard
import com.velvinor.hotspot.ui.screens.DetailTopBar
import com.velvinor.hotspot.usage.AppCatalog
import com.velvinor.hotspot.usage.AppFilter
import com.velvinor.hotspot.usage.AppSort
import com.velvinor.hotspot.usage.UsageAccess
import com.velvinor.hotspot.usage.UsageMonitorViewModel
import com.velvinor.hotspot.usage.UsageTab
import com.velvinor.hotspot.usage.formatBytes
import com.velvinor.hotspot.usage.formatSpeed
import com.velvinor.hotspot.usage.isShownApp
import com.velvinor.hotspot.usage.visibleApps
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.velvinor.hotspot.ui.theme.Ishaar
import com.velvinor.hotspot.usage.LiveSample
import com.velvinor.hotspot.usage.UsageBucket
import com.velvinor.hotspot.usage.UsageCardChoice
import com.velvinor.hotspot.usage.UsagePeriod
import com.velvinor.hotspot.usage.UsageRow
import com.velvinor.hotspot.usage.UsageUiState

/**
 * The device's usage monitor, from the hub's «استهلاك الجهاز»: until setup is done and Usage
 * access granted it shows the privacy note and the way to the grant; then the four tabs of
 * [UsageMonitorViewModel] (overview, apps, live, firewall), each drawn by [UsageTabContent].
 */
@Composable
fun UsageMonitoringRoot(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    val monitor: UsageMonitorViewModel = viewModel()
    // The model outlives this screen: each opening reads the cards kept on this device again.
    LaunchedEffect(monitor) { monitor.reload() }
    val context = LocalContext.current
    // The catalog is looked up again only when the context changes, not on every recomposition.
    val catalog = remember(context) { AppCatalog.shared(context) }
    // Reading usage.value below subscribes this composable, so any new model state redraws the
    // gate or the tabs.
    val usage = monitor.state.collectAsState()
    val settingsOpen = remember { mutableStateOf(false) }
    val muted = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f)
    // Back from the system's Usage-access screen, the grant is read again.
    val grant = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { monitor.refresh() }
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp)) {
        DetailTopBar("مراقبة الاستهلاك") { viewModel.goBack() }
        val s = usage.value
        // The gate has two steps. Without Usage access, the grant button is shown. With access but
        // setup not yet marked done, a continue button is shown instead. In both cases
        // return@Column ends the column early, so no tabs are drawn.
        if (!s.setupDone || !s.hasUsageAccess) {
            Spacer(Modifier.height(16.dp))
            UsageSetupTexts(MaterialTheme.colorScheme.onBackground, muted)()
            Spacer(Modifier.height(16.dp))
            if (!s.hasUsageAccess) {
                Button({ grant.launch(UsageAccess.usageAccessIntent(context)) }, Modifier.fillMaxWidth()) {
                    Text("منح إذن الوصول للاستخدام")
                }
            } else {
                Button({ monitor.markSetupDone() }, Modifier.fillMaxWidth()) { Text("متابعة") }
            }
            return@Column
        }
        // The selected index is the enum ordinal, so the tabs must be emitted in UsageTab.entries
        // order for index and tab to line up.
        TabRow(selectedTabIndex = s.tab.ordinal) {
            UsageTab.entries.forEach { tab ->
                Tab(s.tab == tab, { monitor.selectTab(tab) }, text = { Text(tabTitle(tab), fontSize = 13.sp) })
            }
        }
        // The settings card sits between the tab row and the tab body. Its close callback clears
        // the same flag that UsageTabContent receives.
        if (settingsOpen.value) UsageSettings(monitor, usage.value.alertsEnabled, usage.value.thresholdBytes) { settingsOpen.value = false }
        // Remembered on monitor and catalog only, so AnimatedContent keeps invoking the same
        // content object while the tab changes.
        val content = remember(monitor, catalog) { UsageTabContent(monitor, catalog, settingsOpen) }
        // Each time s.tab changes, the old tab animates out and content draws the new tab inside
        // the AnimatedContent scope.
        AnimatedContent(targetState = s.tab, label = "usageTab") { tab -> content(this, tab) }
    }
}

/**
 * This is an exhaustive when over UsageTab with no else branch, so adding an entry to the enum
 * will not compile until it gets a title here.
 */
private fun tabTitle(tab: UsageTab) = when (tab) {
    UsageTab.Overview -> "نظرة عامة"
    UsageTab.Apps -> "التطبيقات"
    UsageTab.Live -> "مباشر"
    UsageTab.Firewall -> "الجدار"
}

/** The usage alerts' settings: on/off and the daily threshold per app. */
@Composable
private fun UsageSettings(monitor: UsageMonitorViewModel, alerts: Boolean, threshold: Long, onClose: () -> Unit) {
    IshaarCard(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        // The headline shows the threshold currently held in the model, not the button last
        // tapped.
        Text("تنبيه عند استهلاك تطبيق ${formatBytes(threshold)} في اليوم", fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Switch(alerts, { monitor.setAlerts(it) })
            // Each preset is in megabytes and becomes bytes as a Long. For example, 500 × 1024 ×
            // 1024 = 524,288,000 bytes, and 1024 MB gives 1,073,741,824. The Long type means no
            // Int overflow.
            listOf(100L, 500L, 1024L).forEach { mb ->
                TextButton({ monitor.setThreshold(mb * 1024 * 1024) }) { Text(formatBytes(mb * 1024 * 1024)) }
            }
        }
        TextButton(onClose) { Text("إغلاق") }
    }
}

/** Shown while no tab is known yet. */
@Composable
internal fun UsageSkeleton() {
    Text("…", Modifier.fillMaxWidth().padding(24.dp), fontSize = 24.sp)
}

/**
 * Totals, period and card for the chosen scope, the period's chart, the insight cards, then the
 * apps by use; a tap opens an app's figures.
 */
@Composable
internal fun OverviewTab(monitor: UsageMonitorViewModel, catalog: AppCatalog, onSettings: () -> Unit) {
    // Collecting here as well as in the root lets this tab recompose on its own when the state
    // changes.
    val usage = monitor.state.collectAsState()
    val pickingRange = remember { mutableStateOf(false) }
    val s = usage.value
    // Apps with zero bytes are dropped, and the rest are sorted largest first. That order is what
    // lets the first row serve as the peak.
    val rows = s.apps.filter { it.totalBytes > 0L }.sortedByDescending { it.totalBytes }
    // The chosen card is the one whose username equals selectedCard. It is null when nothing
    // matches or no card is selected.
    val chosen = s.cards.firstOrNull { it.username == s.selectedCard }
    val peak = rows.firstOrNull()?.totalBytes ?: 0L
    // Columns narrower than a day are hours; the elapsed ones are those already begun.
    val hourly = s.series.firstOrNull()?.let { it.endMillis - it.startMillis < 86_400_000L } ?: true
    val now = System.currentTimeMillis()
    // Counts buckets that have started by now, and is never below 1. For example, 24 hourly
    // buckets read at 14:30 give 15 (the 00:00 through 14:00 buckets). An empty or wholly future
    // series gives 1.
    val elapsed = s.series.count { it.startMillis <= now }.coerceAtLeast(1)
    // When every bucket is at zero, busiest is null and the chart ceiling passed below becomes 0.
    val busiest = s.series.maxByOrNull { it.totalBytes }?.takeIf { it.totalBytes > 0L }
    // The sorted rows are passed twice, both as the list items and as the rows for the insight
    // cards. The grand total is the whole state's totalBytes, not the sum of rows.
    val list = OverviewTabList(
        rows, monitor, peak, chosen, usage, pickingRange, busiest?.totalBytes ?: 0L, busiest, hourly, elapsed,
        rows, catalog, s.totalBytes,
    )
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The settings button is appended after everything the list adds, so it is always the last
        // item.
        list(this)
        item { TextButton(onSettings) { Text("إعدادات التنبيه") } }
    }
}

/**
 * The overview's list (through [OverviewTabList]): the totals card, the custom range's
 * days while [pickingRange], the chart up to [busiestBytes], the bytes of the [busiest] column
 * ([hourly]: the columns are hours, [elapsed] of them begun), the insight cards over [rows],
 * the opened app, then [items] by use against [peak] and [grand].
 */
internal fun overviewTabListContent(
    items: List<UsageRow>,
    monitor: UsageMonitorViewModel,
    peak: Long,
    choice: UsageCardChoice?,
    usage: State<UsageUiState>,
    pickingRange: MutableState<Boolean>,
    busiestBytes: Long,
    busiest: UsageBucket?,
    hourly: Boolean,
    elapsed: Int,
    rows: List<UsageRow>,
    catalog: AppCatalog,
    grand: Long,
    scope: LazyListScope,
) = with(scope) {
    item {
        Spacer(Modifier.height(12.dp))
        // The muted colour is handed on as its packed value converted to a Long.
        OverviewHeroItem(monitor, MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f).value.toLong(), choice, usage, pickingRange)
    }
    // The range picker is only added as a list item while the flag is set. Its own buttons clear
    // the flag, which removes the item again.
    if (pickingRange.value) item { CustomRangePicker(monitor, pickingRange) }
    item { OverviewChart(usage.value.series, busiestBytes, hourly) }
    item { OverviewRowsSection(rows, grand, busiest, hourly, usage, elapsed) }
    item { SelectedApp(monitor) }
    val content = OverviewItemContent(items, catalog, peak, monitor, grand)
    // The items are keyed by position only, so a change in row order reuses item state by index.
    items(items.size) { idx -> content(this, idx) }
}

/** The period's columns, download under upload; a tap on a column shows its figures below. */
@Composable
private fun OverviewChart(buckets: List<UsageBucket>, ceiling: Long, hourly: Boolean) {
    // With no buckets, nothing is drawn at all, not even the card.
    if (buckets.isEmpty()) return
    // Keyed on the buckets list, so a new series clears the touched column. getOrNull below still
    // guards against a stale index.
    val touched = remember(buckets) { mutableStateOf<Int?>(null) }
    val muted = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f)
    IshaarCard(Modifier.fillMaxWidth()) {
        Box(Modifier.semantics { contentDescription = "مخطط الاستهلاك" }) {
            // The ceiling is raised to at least 1, so an all-zero period (busiestBytes of 0) still
            // gets a positive scale.
            UsageBars(buckets, touched, muted, Ishaar.Violet, ceiling.coerceAtLeast(1L), 4, Ishaar.Mint)
        }
        val b = touched.value?.let { buckets.getOrNull(it) }
        Text(
            if (b == null) "اضغط عموداً لتفاصيله"
            else "${chartLabel(b.startMillis, hourly)} · ↓ ${formatBytes(b.downloadBytes)} · ↑ ${formatBytes(b.uploadBytes)}",
            Modifier.fillMaxWidth().padding(top = 8.dp), color = muted, fontSize = 12.sp, textAlign = TextAlign.Center,
        )
    }
}

/** The custom period's first and last day, picked inline (a dialog would not idle in tests). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CustomRangePicker(monitor: UsageMonitorViewModel, picking: MutableState<Boolean>) {
    // The picker state survives recomposition but is created fresh each time the picker item
    // enters the list.
    val range = rememberDateRangePickerState()
    IshaarCard(Modifier.fillMaxWidth()) {
        DateRangePicker(range, Modifier.height(420.dp), title = null, headline = null, showModeToggle = false)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({
                // Closes the picker, then asks for the custom period. The end date may still be
                // null here, because only the start date is required to enable the button.
                picking.value = false
                monitor.selectPeriod(UsagePeriod.Custom, range.selectedStartDateMillis, range.selectedEndDateMillis)
            }, enabled = range.selectedStartDateMillis != null) { Text("عرض الفترة") }
            OutlinedButton({ picking.value = false }) { Text("إلغاء") }
        }
    }
}

/** The opened app's use today, this week and this month. */
@Composable
private fun SelectedApp(monitor: UsageMonitorViewModel) {
    val s = monitor.state.collectAsState().value
    // Nothing is drawn until an app is selected.
    val uid = s.selectedUid ?: return
    // If the selected uid is no longer among the apps, the card still shows the figures, with an
    // empty label.
    val label = s.apps.firstOrNull { it.uid == uid }?.label ?: ""
    IshaarCard(Modifier.fillMaxWidth()) {
        Text(label, fontWeight = FontWeight.Bold)
        Text("اليوم ${formatBytes(s.selectedToday)} · الأسبوع ${formatBytes(s.selectedWeek)} · الشهر ${formatBytes(s.selectedMonth)}")
        TextButton({ monitor.closeApp() }) { Text("إغلاق") }
    }
}

/** Every app shown under the search, filter and sort (chosen by the chips), each with its use. */
@Composable
internal fun AppsTab(monitor: UsageMonitorViewModel, catalog: AppCatalog) {
    val s = monitor.state.collectAsState().value
    val rows = s.visibleApps()
    // These rows are not sorted by use, so the peak is taken as their maximum. It is 0 when the
    // filter leaves no rows.
    val peak = rows.maxOfOrNull { it.totalBytes } ?: 0L
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Spacer(Modifier.height(12.dp))
            UsageSearchField(s.search) { monitor.setSearch(it) }
            Spacer(Modifier.height(8.dp))
            UsageChips(AppSort.entries.map { it to sortTitle(it) }, s.sort) { monitor.setSort(it) }
            UsageChips(AppFilter.entries.map { it to filterTitle(it) }, s.filter) { monitor.setFilter(it) }
        }
        // Each row's share is measured against the whole state's total, not against the visible
        // rows. A filtered list's shares can therefore add up to less than 100%.
        val content = AppsTabItemContent(rows, catalog, peak, monitor, s.totalBytes)
        items(rows.size) { idx -> content(this, idx) }
    }
}

/**
 * Exhaustive when with no else branch, so a new AppSort entry needs a title here before the code
 * compiles.
 */
private fun sortTitle(sort: AppSort) = when (sort) {
    AppSort.MostUsed -> "الأكثر استهلاكاً"
    AppSort.LeastUsed -> "الأقل استهلاكاً"
    AppSort.Name -> "بالاسم"
}

/**
 * Exhaustive when with no else branch, so a new AppFilter entry needs a title here before the code
 * compiles.
 */
private fun filterTitle(filter: AppFilter) = when (filter) {
    AppFilter.All -> "الكل"
    AppFilter.Used -> "المستخدمة"
    AppFilter.Blocked -> "المحظورة"
}

/** The speed now, its last two minutes, the apps moving data and the bursts that ended. */
@Composable
internal fun LiveTab(monitor: UsageMonitorViewModel, catalog: AppCatalog) {
    val usage = monitor.state.collectAsState()
    val s = usage.value
    val muted = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f)
    // The graph's scale is the highest per-second total in the history, or 0 with no history.
    val peak = s.liveHistory.maxOfOrNull { it.totalPerSecond } ?: 0L
    // The latest history sample drives the speed readout, and is null before any sample arrives.
    // The grand figure sums every live app's session bytes. The clock is read once per
    // composition, so relative times only move when the state changes.
    val list = LiveTabList(
        s.liveHistory.lastOrNull(), peak, usage, catalog, s.live.sumOf { it.sessionBytes }, System.currentTimeMillis(),
        monitor, muted.value.toLong(),
    )
    // The LiveTabList object itself is the content lambda. LazyColumn calls it with its list
    // scope.
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp), content = list)
}

/**
 * The live tab's list (through [LiveTabList]): the speed now from [sample] with the
 * graph up to [peak], the apps moving data (pinned ones first) with the [grand] bytes they moved
 * since the tab opened, then the bursts that ended, all measured against the [clock].
 * [muted] is the muted colour's packed value.
 */
internal fun liveTabListContent(
    sample: LiveSample?,
    peak: Long,
    usage: State<UsageUiState>,
    catalog: AppCatalog,
    grand: Long,
    clock: Long,
    monitor: UsageMonitorViewModel,
    muted: Long,
    scope: LazyListScope,
) = with(scope) {
    // Reverses the caller's value.toLong(). The Long-to-ULong conversion keeps the same bits, so
    // the colour comes back unchanged.
    val mutedColor = Color(muted.toULong())
    val s = usage.value
    item {
        IshaarCard(Modifier.fillMaxWidth().padding(top = 12.dp)) {
            LiveTabColumnContent(sample, mutedColor, usage)(this)
            Spacer(Modifier.height(12.dp))
            val graph = LiveGraphBoxContent(s.liveHistory, 110.dp, mutedColor, peak, Ishaar.Violet, Ishaar.Mint, catalog)
            // The graph is an extension on BoxWithConstraintsScope, so it is run with the box's
            // own scope as receiver to read the available width.
            BoxWithConstraints(Modifier.fillMaxWidth()) { with(graph) { this@BoxWithConstraints.invoke() } }
        }
    }
    // A stable sort: pinned apps rise, each group keeps its order by speed.
    val rows = s.live.sortedByDescending { it.uid in s.pinned }
    // The header, with the grand total, is only shown when at least one app is moving data.
    if (rows.isNotEmpty()) item {
        Text("التطبيقات النشطة · سحب ${formatBytes(grand)}", color = mutedColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
    val content = LiveRowItem(rows, clock, catalog, monitor, Ishaar.Violet, mutedColor)
    // Keyed by uid, so a row keeps its state as the pinned-first order shifts. Lazy list keys must
    // be unique, so a uid may appear only once in the live list.
    items(rows.size, key = { rows[it].uid }) { idx -> content(this, idx) }
    val bursts = LiveBurstItem(s.liveFeed, catalog, clock)
    // Ended bursts follow the active apps, and are keyed by position.
    items(s.liveFeed.size) { idx -> bursts(this, idx) }
}

/** The per-app firewall: its switch and global actions, then each app's allow/block switch. */
@Composable
internal fun FirewallTab(monitor: UsageMonitorViewModel, catalog: AppCatalog) {
    val context = LocalContext.current
    val usage = monitor.state.collectAsState()
    val explaining = remember { mutableStateOf(false) }
    val confirmingBlockAll = remember { mutableStateOf(false) }
    val shown = remember { mutableStateOf(FirewallShown.All) }
    // Returning from the system consent screen always hides the explanation. The firewall is
    // switched on only when the result is RESULT_OK.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        explaining.value = false
        if (it.resultCode == Activity.RESULT_OK) monitor.setFirewallEnabled(true)
    }
    val s = usage.value
    // Apps without a package name are left out of everything below. This covers counts, switches
    // and the global actions' counts, since there is nothing to block by package.
    val base = s.apps.filter { it.packageName != null && it.isShownApp(s.showSystem) }
    val blockedCount = base.count { it.blocked }
    // A blank search matches every app. Otherwise the trimmed text must occur in the label,
    // ignoring case.
    val rows = base.filter { shown.value.matches(it.blocked) && (s.search.isBlank() || it.label.contains(s.search.trim(), true)) }
    // The split is disjoint, so each app appears in exactly one of the two sections. This keeps
    // the uid keys unique across the list.
    val (active, idle) = rows.partition { it.totalBytes > 0L }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Spacer(Modifier.height(12.dp))
            // The third count is the number of blocked apps hidden from the list. For example, 10
            // blocked in all with 7 shown gives 3.
            FirewallStatusItem(blockedCount, base.size - blockedCount, s.apps.count { it.blocked } - blockedCount, context, monitor, usage, explaining, confirmingBlockAll)
        }
        if (explaining.value) item {
            ConfirmCard("يعمل الجدار كشبكة VPN على جهازك فقط، ليمنع التطبيقات التي تحظرها من الإنترنت.", "متابعة", { explaining.value = false }) {
                // When the system needs consent, its screen is launched and the launcher's result
                // decides. When no consent intent exists, the firewall is switched on directly.
                UsageAccess.firewallConsentIntent(context)?.let { consent.launch(it) } ?: monitor.setFirewallEnabled(true)
            }
        }
        if (confirmingBlockAll.value) item {
            // Hides the confirmation first, then blocks every app through the model.
            ConfirmCard("حظر كل التطبيقات الظاهرة عن الإنترنت؟", "حظر الكل", { confirmingBlockAll.value = false }) {
                confirmingBlockAll.value = false
                monitor.setAllBlocked(true)
            }
        }
        item { FirewallStickyHeader(monitor, base, blockedCount, base.size - blockedCount, usage, shown) }
        // The empty text appears only when neither section has rows, such as when a search or the
        // blocked/allowed view excludes every app.
        if (rows.isEmpty()) item { FirewallEmptyText(s.search, MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f), shown)(this) }
        if (active.isNotEmpty()) item { FirewallUsedHeader(active, usage)(this) }
        items(active, key = { it.uid }) { FirewallAppRow(catalog, monitor, it) }
        if (idle.isNotEmpty()) item { FirewallIdleHeader(idle, usage)(this) }
        items(idle, key = { it.uid }) { FirewallAppRow(catalog, monitor, it) }
    }
}

@Composable
private fun LazyItemScope.FirewallAppRow(catalog: AppCatalog, monitor: UsageMonitorViewModel, row: com.velvinor.hotspot.usage.UsageRow) {
    Row {
        Column(Modifier.weight(1f)) {
            UsageAppRow(catalog, row.uid, row.label, formatBytes(row.totalBytes), 0f, {}, null)
        }
        AppAccessToggle(!row.blocked) { allowed -> row.packageName?.let { monitor.setBlocked(it, !allowed) } }
    }
}

/**
 * The confirm action comes first in the row and cancel second. Each card's caller decides what
 * either button does.
 */
@Composable
private fun ConfirmCard(text: String, action: String, onCancel: () -> Unit, onConfirm: () -> Unit) {
    IshaarCard(Modifier.fillMaxWidth()) {
        Text(text)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onConfirm) { Text(action) }
            OutlinedButton(onCancel) { Text("إلغاء") }
        }
    }
}

/** Turning the firewall on first explains the VPN it starts, then asks the system's consent. */
internal fun turnOn(context: Context, monitor: UsageMonitorViewModel, explaining: MutableState<Boolean>) {
    // When no consent intent is returned, the firewall is enabled at once. Otherwise this only
    // raises the explaining flag, and FirewallTab's explanation card then leads to the consent
    // screen.
    if (UsageAccess.firewallConsentIntent(context) == null) monitor.setFirewallEnabled(true) else explaining.value = true
}
