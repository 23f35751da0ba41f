package com.velvinor.hotspot.usage

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velvinor.hotspot.R
import com.velvinor.hotspot.monitor.DeviceCardStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.ceil

/**
 * Drives the usage-monitoring screen: how much each app has used on the local Wi-Fi,
 * a live view, and an "Apps" tab for the per-app Wi-Fi firewall (block/allow). The counters
 * come from [WifiUsageReader], and the blocks drive [VelvinorFirewallService]. It also raises
 * a one-shot notification for any app that crosses the user's daily threshold.
 */
class UsageMonitorViewModel(application: Application) : AndroidViewModel(application) {

    internal val context: Context get() = getApplication<Application>().applicationContext
    internal val reader = WifiUsageReader(context)
    internal val catalog = AppCatalog.shared(context)

    internal val _state = MutableStateFlow(UsageUiState())
    val state: StateFlow<UsageUiState> = _state.asStateFlow()

    /**
     * reader and catalog are declared above, so they are initialised before refresh uses them.
     */
    init {
        refresh()
    }

    /**
     * Re-reads the settings and usage access, then loads the known cards off the main thread
     * and reloads the usage rows.
     */
    fun refresh() {
        _state.value = _state.value.copy(
            setupDone = UsageStore.setupDone(context),
            hasUsageAccess = UsageAccess.hasUsageAccess(context),
            wifiConnected = reader.wifiConnected(),
            loading = true,
            showSystem = UsageStore.showSystemApps(context),
            monitoringEnabled = UsageStore.monitoringEnabled(context),
            firewallEnabled = UsageStore.firewallEnabled(context),
            alertsEnabled = UsageStore.alertsEnabled(context),
            thresholdBytes = UsageStore.alertThresholdBytes(context),
        )
        viewModelScope.launch {
            val cards = withContext(Dispatchers.IO) { knownCards() }
            _state.value = _state.value.copy(cards = cards)
            load()
        }
    }

    /** Re-reads the known cards on IO, updating them only when they changed, then reloads the rows. */
    fun reload() {
        viewModelScope.launch {
            val fresh = withContext(Dispatchers.IO) { knownCards() }
            // The cards are written only when the new list differs from the current one.
            if (fresh != _state.value.cards) _state.value = _state.value.copy(cards = fresh)
            load()
        }
    }

    /** Reloads the per-app rows for the current period off the main thread. */
    private fun load() {
        // The snapshot is taken before launching, so loadState reads the period and range chosen
        // at this moment even if they change while it runs.
        val cur = _state.value
        // Without usage access there is nothing to read, so the lists are emptied and loading ends
        // at once.
        if (!cur.hasUsageAccess) {
            _state.value = cur.copy(loading = false, pinned = emptyList(), apps = emptyList())
            return
        }
        _state.value = cur.copy(loading = true)
        viewModelScope.launch { loadState(cur) }
    }

    /** Per-app Wi-Fi usage for the selected period, labelled from the app catalog. Runs on IO. */
    private fun buildRows(cur: UsageUiState): List<UsageRow> {
        val window = UsageWindow.of(cur.period, cur.customFrom, cur.customTo)
        // Negative uids are dropped, which excludes the platform's pseudo-uids such as tethering
        // and removed apps. Apps with zero bytes are dropped too.
        return reader.usageByApp(window.start, window.endExclusive)
            .filter { (uid, usage) -> uid >= 0 && usage.totalBytes > 0L }
            .map { (uid, usage) ->
                UsageRow(
                    uid = uid,
                    label = catalog.labelForUid(uid),
                    packageName = catalog.packagesFor(uid).firstOrNull(),
                    downloadBytes = usage.downloadBytes,
                    uploadBytes = usage.uploadBytes,
                    isSystem = catalog.isSystemUid(uid),
                    blocked = false, // set from the stored blocks by withFreshBlocked
                )
            }
            .sortedByDescending { it.totalBytes }
    }

    /** The app's history buckets, its usage over the window and up to now, and today's usage. */
    private fun openAppFigures(
        uid: Int, window: UsageWindow, windowNow: Long,
    ): List<Any> = listOf(
        reader.historyForUids(listOf(uid), window)[uid].orEmpty(),
        reader.usageForUids(listOf(uid), window)[uid] ?: AppUsage(uid, 0L, 0L),
        reader.usageByApp(window.start, windowNow)[uid] ?: AppUsage(uid, 0L, 0L),
        reader.usageByApp(UsageWindow.startOfToday(), windowNow)[uid] ?: AppUsage(uid, 0L, 0L),
    )

    fun selectTab(tab: UsageTab) {
        _state.value = _state.value.copy(tab = tab)
        // Leaving the Live tab cancels sampling. Coming back starts again from a fresh baseline.
        if (tab == UsageTab.Live) startLive() else stopLive()
        if (tab == UsageTab.Firewall || tab == UsageTab.Apps) loadInstalledForFirewall()
    }

    fun selectPeriod(period: UsagePeriod, from: Long? = null, to: Long? = null) {
        _state.value = _state.value.copy(
            period = period, customFrom = from, customTo = to, cardAllTime = false,
        )
        load()
    }

    fun selectCard(username: String?) {
        _state.value = _state.value.copy(selectedCard = username, cardAllTime = false)
        load()
    }

    /** Toggles the selected card's all-time view and reloads. */
    fun setCardAllTime(all: Boolean) {
        _state.value = _state.value.copy(cardAllTime = all)
        load()
    }

    /**
     * The cards tracked in the local tally, each labelled by its last four characters and the
     * network name of the linked device card (empty when none is known).
     */
    internal fun knownCards(): List<UsageCardChoice> {
        // If the device cards can't be read, cards are still listed with an empty network name.
        // Cards without totals are dropped below.
        val devices = runCatching { DeviceCardStore.all(context).associateBy { it.username } }
            .getOrDefault(emptyMap())
        return runCatching { CardUsageTally.cards(context) }
            .getOrDefault(emptyList())
            .mapNotNull { username ->
                CardUsageTally.totals(context, username)?.let { totals ->
                    UsageCardChoice(
                        username,
                        username.takeLast(4),
                        devices[username]?.networkName ?: "",
                        totals.firstSeenMillis,
                        totals.lastSeenMillis,
                    )
                }
            }
    }

    fun setSearch(value: String) { _state.value = _state.value.copy(search = value) }
    fun setSort(sort: AppSort) { _state.value = _state.value.copy(sort = sort) }
    fun setFilter(filter: AppFilter) { _state.value = _state.value.copy(filter = filter) }

    /** Fetch the full installed inventory early. No-op once loaded. */
    fun prefetchInstalled() {
        if (!_state.value.installedLoaded) loadInstalledForFirewall()
    }

    /** Fetch the full installed inventory on a background thread and merge it in. */
    private fun loadInstalledForFirewall() {
        viewModelScope.launch {
            // The IO result is assigned after withContext returns, so `installed` is written only
            // on the coroutine's own dispatcher.
            installed = withContext(Dispatchers.IO) { mergedInstalled() }
            _state.value = _state.value.copy(
                apps = withFreshBlocked(mergeInstalled(_state.value.apps)),
                installedLoaded = true,
            )
        }
    }

    /** Open one app's detail sheet; fetch its Wi-Fi history and current totals on a background thread. */
    fun openApp(uid: Int) {
        _state.value = _state.value.copy(selectedUid = uid)
        viewModelScope.launch {
            val cur = _state.value
            val window = UsageWindow.of(cur.period, cur.customFrom, cur.customTo)
            // Captured once so the usage up to now and today's usage share the same end time.
            val windowNow = System.currentTimeMillis()
            // Destructuring relies on the order of the list built by openAppFigures: the chart
            // buckets, then the use today, this week and this month. The casts depend on it too.
            val (series, today, week, month) = withContext(Dispatchers.IO) {
                openAppFigures(window, uid, windowNow)
            }
            _state.value = _state.value.copy(
                selectedSeries = series as List<UsageBucket>,
                selectedToday = today as Long,
                selectedWeek = week as Long,
                selectedMonth = month as Long,
            )
        }
    }

    /** Pins a live app above the others in the live list, or lets it go back to its place. */
    fun setPinned(uid: Int, pinned: Boolean) {
        val cur = _state.value.pinned
        _state.value = _state.value.copy(pinned = if (pinned) (cur + uid).distinct() else cur - uid)
    }

    fun closeApp() { _state.value = _state.value.copy(selectedUid = null, selectedSeries = emptyList()) }

    // --- Live (real-time-ish) sampling --------------------------------------------------
    private var liveJob: kotlinx.coroutines.Job? = null
    private var lastLiveSample: Map<Int, Long> = emptyMap()  // per-app total at the last tick
    private var lastLiveTotals: AppUsage = AppUsage(-1, 0L, 0L)
    private var lastLiveAt: Long = 0L                        // when the last sample was read (ms)
    private val liveTracker = LinkedHashMap<Int, LiveRow>()  // per-app running per-second rate
    private var installed: List<UsageRow> = emptyList()      // full installed inventory (Apps tab)

    private fun startLive() {
        // Calling this again while sampling runs does nothing. A fresh start clears the baseline,
        // so the first tick after it only sets the baseline.
        if (liveJob?.isActive == true) return
        lastLiveSample = emptyMap()
        lastLiveTotals = AppUsage(-1, 0L, 0L)
        lastLiveAt = 0L
        liveTracker.clear()
        _state.value = _state.value.copy(live = emptyList(), liveHistory = emptyList(), liveFeed = emptyList())
        liveJob = viewModelScope.launch {
            sampleLive()                       // first tick sets the baseline
            while (true) {
                kotlinx.coroutines.delay(LIVE_POLL_MS)
                sampleLive()
            }
        }
    }

    private fun stopLive() {
        liveJob?.cancel(); liveJob = null
    }

    /**
     * Samples today's per-app usage into the tally of the most recently linked card, then hands
     * it to [CardUsageReporter] in the background. Skipped while Wi-Fi is not connected or when
     * no card is linked yet.
     */
    internal fun sightLiveCard() {
        if (!reader.wifiConnected()) return
        val username = com.velvinor.hotspot.monitor.DeviceCardStore.all(context)
            .maxByOrNull { it.linkedAtMillis }?.username ?: return
        val usage = reader.usageByApp(UsageWindow.startOfToday(), System.currentTimeMillis())
        CardUsageTally.sample(context, username, usage)
        // Fire-and-forget on IO; failures are ignored.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val container = com.velvinor.hotspot.di.AppContainer(context)
                CardUsageReporter.reportIfDue(
                    context, container.apiClient, container.tokenStore.load()?.accessToken,
                    username, catalog,
                )
            }
        }
    }

    private suspend fun sampleLive() {
        // Any failure in the card tally is swallowed here so that it cannot end the sampling loop.
        withContext(Dispatchers.IO) { runCatching { sightLiveCard() } }

        val nowMs = System.currentTimeMillis()
        val sample = withContext(Dispatchers.IO) { reader.liveSample(nowMs) }
        val foreground = withContext(Dispatchers.IO) { reader.foregroundUid(nowMs) }
        val previous = lastLiveSample
        val previousTotals = lastLiveTotals
        // Normalise each tick to a per-second rate (divide by the real elapsed seconds).
        val elapsedSec = ((nowMs - lastLiveAt) / 1000.0).coerceAtLeast(1.0)
        lastLiveSample = sample.mapValues { it.value.totalBytes }
        lastLiveTotals = AppUsage(
            -1,
            sample.values.sumOf { it.downloadBytes },
            sample.values.sumOf { it.uploadBytes },
        )
        lastLiveAt = nowMs
        // Also taken when the previous sample held no apps. No rate is produced until some sample
        // has entries.
        if (previous.isEmpty()) return  // first tick: establish the baseline, nothing to diff yet

        // Growth since the last tick (per-app), and per-app running per-second rates.
        val deltas = HashMap<Int, Long>()
        for ((uid, usage) in sample) {
            // An app that first appears this tick has no baseline, so it is counted only from the
            // next tick. A zero or negative growth, such as a counter that went backwards, is not
            // treated as activity.
            val prev = previous[uid] ?: continue
            val delta = usage.totalBytes - prev
            if (delta > 0L) deltas[uid] = delta
        }
        for ((uid, delta) in deltas) {
            val prior = liveTracker[uid]
            liveTracker[uid] = LiveRow(
                uid = uid,
                label = prior?.label ?: catalog.labelForUid(uid),
                bytesPerSecond = ceil(delta / elapsedSec).toLong(),
                lastActiveAt = nowMs,
                sessionBytes = (prior?.sessionBytes ?: 0L) + delta,
                isForeground = uid == foreground,
            )
        }
        // Quiet apps fall to 0/s but linger so the list doesn't flicker.
        for ((uid, row) in liveTracker.entries.toList()) {
            if (uid !in deltas) {
                // At a 2 s poll, 40 s of quiet is about 20 ticks at 0/s before the row is dropped.
                if (nowMs - row.lastActiveAt > LIVE_LINGER_MILLIS) liveTracker.remove(uid)
                else liveTracker[uid] = row.copy(bytesPerSecond = 0L, isForeground = uid == foreground)
            }
        }
        val liveRows = liveTracker.values
            .sortedWith(
                compareByDescending<LiveRow> { it.bytesPerSecond }.thenByDescending { it.sessionBytes },
            ).take(12)

        // Per-app feed: collapse bursts of the same app within a short gap into one row so
        // quick repeats stack instead of spamming the log.
        val activeUids = deltas.entries.sortedByDescending { it.value }.map { it.key }
        var feed = _state.value.liveFeed
        for (uid in activeUids) {
            val bytes = deltas[uid] ?: continue
            // Matches only a burst of the same uid that ended within the gap. A match is moved to
            // the front with its bytes added, and `===` removes just that one entry.
            val existing = feed.firstOrNull { it.uid == uid && nowMs - it.endedAt <= LIVE_BURST_GAP_MILLIS }
            feed = if (existing != null) {
                listOf(existing.copy(bytes = existing.bytes + bytes, endedAt = nowMs)) +
                    feed.filterNot { it === existing }
            } else {
                listOf(LiveBurst(uid, catalog.labelForUid(uid), bytes, nowMs, nowMs)) + feed
            }
        }
        val liveFeed = feed.take(LIVE_FEED_SIZE)

        // Overall traffic this tick: the growth of the summed totals since the last tick (per-second).
        val appRxPerSec = ceil((sample.values.sumOf { it.downloadBytes } - previousTotals.downloadBytes)
            .coerceAtLeast(0L) / elapsedSec).toLong()
        val appTxPerSec = ceil((sample.values.sumOf { it.uploadBytes } - previousTotals.uploadBytes)
            .coerceAtLeast(0L) / elapsedSec).toLong()
        val topUid = deltas.maxByOrNull { it.value }?.key
        // 60 samples at one per 2 s tick hold about the last two minutes.
        val liveHistory = (_state.value.liveHistory +
            LiveSample(appRxPerSec, appTxPerSec, topUid)).takeLast(LIVE_HISTORY)

        _state.value = _state.value.copy(
            live = liveRows, liveHistory = liveHistory, liveFeed = liveFeed,
            wifiConnected = reader.wifiConnected(),
        )
    }

    override fun onCleared() {
        stopLive()
        super.onCleared()
    }

    // --- Settings ---
    fun setMonitoring(enabled: Boolean) {
        UsageStore.setMonitoringEnabled(context, enabled)
        _state.value = _state.value.copy(monitoringEnabled = enabled)
        // Turning monitoring off leaves the current rows in place.
        if (enabled) load()
    }
    fun setAlerts(enabled: Boolean) {
        UsageStore.setAlertsEnabled(context, enabled)
        _state.value = _state.value.copy(alertsEnabled = enabled)
    }
    fun setShowSystem(show: Boolean) {
        UsageStore.setShowSystemApps(context, show)
        _state.value = _state.value.copy(showSystem = show)
    }
    fun setThreshold(bytes: Long) {
        UsageStore.setAlertThresholdBytes(context, bytes)
        _state.value = _state.value.copy(thresholdBytes = bytes)
    }

    // --- Firewall (Apps tab) ---
    fun setFirewallEnabled(enabled: Boolean) {
        UsageStore.setFirewallEnabled(context, enabled)
        _state.value = _state.value.copy(firewallEnabled = enabled)
        // The flag is stored before sync so the service reads the new value.
        VelvinorFirewallService.sync(context)
        confirmFirewallState()
    }

    /**
     * Starting the firewall is asynchronous and may not succeed, so after a short pause the
     * stored state is re-read and the switch is corrected if it differs.
     */
    private fun confirmFirewallState() {
        viewModelScope.launch {
            // Waits 1.5 s to give the service time to start or fail and write back the stored
            // flag.
            kotlinx.coroutines.delay(1500)
            val actual = UsageStore.firewallEnabled(context)
            if (actual != _state.value.firewallEnabled) {
                _state.value = _state.value.copy(firewallEnabled = actual)
            }
        }
    }

    /**
     * Overlay the full installed inventory with the period's usage amounts (0 if none), so
     * every installed app appears. Any usage row whose uid isn't in the installed list is
     * appended as an extra row.
     */
    internal fun mergeInstalled(periodApps: List<UsageRow>): List<UsageRow> {
        // Until the inventory has loaded, the period rows pass through unchanged. withFreshBlocked
        // then corrects their blocked flags.
        if (installed.isEmpty()) return periodApps
        val byUid = periodApps.associateBy { it.uid }
        val base = installed.map { app ->
            val u = byUid[app.uid]
            app.copy(
                downloadBytes = u?.downloadBytes ?: 0L,
                uploadBytes = u?.uploadBytes ?: 0L,
                blocked = false, // recomputed from live storage by withFreshBlocked
            )
        }
        // Keeps usage from uids that have no installed entry, so their traffic is still listed.
        val extras = periodApps.filter { r -> installed.none { it.uid == r.uid } }
        return base + extras
    }

    /**
     * Recompute each row's `blocked` from the stored set at read time, so the toggle state
     * reflects what the firewall enforces. An app is blocked iff its package or any of the
     * packages under its uid is in the stored set.
     */
    internal fun withFreshBlocked(rows: List<UsageRow>): List<UsageRow> {
        val blockedSet = UsageStore.blockedPackages(context)
        // With nothing stored as blocked, every row is just cleared, and no catalog lookups are
        // made.
        if (blockedSet.isEmpty()) {
            return rows.map { if (it.blocked) it.copy(blocked = false) else it }
        }
        return rows.map { row ->
            val live = (row.packageName != null && row.packageName in blockedSet) ||
                catalog.packagesFor(row.uid).any { it in blockedSet }
            if (live == row.blocked) row else row.copy(blocked = live)
        }
    }

    /**
     * Toggle blocking for one app. We add/remove ALL of the app's packages (to cover
     * a shared uid where several packages live under one uid), then re-resolve states
     * from storage.
     */
    fun setBlocked(packageName: String, blocked: Boolean) {
        val row = _state.value.apps.firstOrNull { it.packageName == packageName }
        // If the package has no row, only that package itself is changed. toSet removes the
        // duplicate when it is also among the uid's packages.
        val targets = (row?.let { catalog.packagesFor(it.uid) } ?: emptyList()) + packageName
        for (pkg in targets.toSet()) UsageStore.setBlocked(context, pkg, blocked)
        _state.value = _state.value.copy(apps = withFreshBlocked(_state.value.apps))
        VelvinorFirewallService.sync(context)
    }

    /**
     * Allow-all clears every stored block. Block-all blocks every shown app that has a
     * package name, with all packages under its uid, deduplicated.
     */
    fun setAllBlocked(blocked: Boolean) {
        if (!blocked) {
            for (pkg in UsageStore.blockedPackages(context)) {
                UsageStore.setBlocked(context, pkg, false)
            }
            _state.value = _state.value.copy(apps = withFreshBlocked(_state.value.apps))
            VelvinorFirewallService.sync(context)
            return
        }
        val cur = _state.value
        // Rows without a package name are skipped, since there is nothing to store for them.
        val targets = cur.apps
            .filter { it.packageName != null && it.isShownApp(cur.showSystem) }
            .flatMap { catalog.packagesFor(it.uid) + listOfNotNull(it.packageName) }
            .toSet()
        for (pkg in targets) UsageStore.setBlocked(context, pkg, blocked)
        _state.value = _state.value.copy(apps = withFreshBlocked(_state.value.apps))
        VelvinorFirewallService.sync(context)
    }

    fun markSetupDone() {
        UsageStore.markSetupDone(context)
        _state.value = _state.value.copy(setupDone = true)
        refresh() // re-checks usage access; load() no-ops until it's granted
    }

    fun clearHistory() {
        // "Reset" clears all firewall blocks and turns the firewall off.
        for (pkg in UsageStore.blockedPackages(context)) UsageStore.setBlocked(context, pkg, false)
        // Blocks are cleared and the switch turned off before sync, so the service sees the final
        // state in a single pass.
        UsageStore.setFirewallEnabled(context, false)
        VelvinorFirewallService.sync(context)
        refresh() // also re-reads usage access / settings
    }

    /**
     * Raise one notification per non-system app that reached the daily threshold, and
     * remember it so the same app is not notified again. Only runs for the Today period.
     */
    internal fun maybeNotifyHighUsage(periodApps: List<UsageRow>) {
        if (!UsageStore.alertsEnabled(context)) return
        if (_state.value.period != UsagePeriod.Today) return

        val threshold = UsageStore.alertThresholdBytes(context)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does nothing new, so this is repeated on
            // every call.
            nm.createNotificationChannel(
                android.app.NotificationChannel(
                    CHANNEL_ID, "تنبيهات الاستهلاك",
                    android.app.NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
        }
        for (row in periodApps) {
            // The check is strict, so an app whose usage is exactly equal to the threshold still
            // raises an alert.
            if (row.totalBytes < threshold || row.isSystem) continue
            if (UsageStore.alreadyNotified(context, row.uid)) continue
            val note = NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("استهلاك مرتفع")
                .setContentText("استهلك ${row.label} ${formatBytes(row.totalBytes)} اليوم عبر Wi-Fi.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .build()
            // The uid is used as the notification id, so a repeat for the same app replaces the
            // earlier notification instead of stacking.
            runCatching { nm.notify(row.uid, note) }
            // Marked whether or not notify succeeded, so each uid is tried once.
            UsageStore.markNotified(context, row.uid)
        }
    }

    private companion object {
        const val CHANNEL_ID = "velvinor_usage"
        /**
         * Live poll period. Rates are still divided by the real elapsed time, so a late tick does
         * not inflate them.
         */
        const val LIVE_POLL_MS = 2_000L
        /** Number of per-tick samples kept for the bar graph (1 bar per tick). */
        const val LIVE_HISTORY = 60
        const val LIVE_LINGER_MILLIS = 40_000L
        /** Cap of the per-app feed, and the gap within which bursts of one app are collapsed. */
        const val LIVE_FEED_SIZE = 80
        /**
         * About four ticks at the 2 s poll.
         */
        const val LIVE_BURST_GAP_MILLIS = 8_000L
    }
}

/** Apps after search + filter + sort, limited to what the user can use: internet-granted and/or with usage. */
fun UsageUiState.visibleApps(): List<UsageRow> {
    // Trimmed so a query of only spaces matches every app.
    val q = search.trim()
    val filtered = apps.asSequence()
        .filter { it.isShownApp(showSystem) }
        .filter { q.isEmpty() || it.label.contains(q, ignoreCase = true) }
        .filter { row ->
            when (filter) {
                AppFilter.All -> true
                AppFilter.Used -> row.totalBytes > 0L
                AppFilter.Blocked -> row.blocked
            }
        }
    // Kotlin's sortedBy is stable, so equal totals keep their filtered order.
    return when (sort) {
        AppSort.MostUsed -> filtered.sortedByDescending { it.totalBytes }
        AppSort.LeastUsed -> filtered.sortedBy { it.totalBytes }
        // Lowercased so names sort without regard to case.
        AppSort.Name -> filtered.sortedBy { it.label.lowercase() }
    }.toList()
}

/**
 * Hides apps without internet access and no usage; system apps are hidden unless
 * [showSystem] is set or they have usage.
 */
fun UsageRow.isShownApp(showSystem: Boolean): Boolean =
    (canUseInternet || totalBytes > 0L) && (showSystem || !isSystem || totalBytes > 0L)
