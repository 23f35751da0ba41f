/*
 * Wraps runJournalAction as a no-argument function object for use as a () -> Unit callback. The
 * strings and the journal data are fixed when the object is built. The busy flag, note, entry,
 * entries list and expanded holders are handed over as-is.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velvinor.hotspot.data.PlatformAdminRepository
import com.velvinor.hotspot.data.model.AccEntry
import com.velvinor.hotspot.data.model.AccJournal
import kotlinx.coroutines.CoroutineScope

// Runs the journal action with the captured scope, repository, journal and state.
class JournalAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val repository: PlatformAdminRepository,
    private val from: String,
    private val entryId: String,
    private val data: AccJournal,
    private val note: MutableState<String>,
    private val entry: MutableState<AccEntry?>,
    private val entries: SnapshotStateList<AccEntry>,
    private val expanded: MutableState<String>,
) : () -> Unit by {
    /**
     * Arguments keep the constructor's order, which must match runJournalAction's parameter order.
     */
    runJournalAction(scope, busy, repository, from, entryId, data, note, entry, entries, expanded)
}
