package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.velvinor.hotspot.data.PlatformAdminRepository
import com.velvinor.hotspot.data.model.AccEntry
import com.velvinor.hotspot.data.model.AccJournal

// Loads the page after the current one with the same filters and appends its
// entries; failures are ignored and the loading flag is always cleared.
internal suspend fun loadMoreJournal(
    repo: PlatformAdminRepository,
    from: String,
    to: String,
    journal: AccJournal,
    typeState: MutableState<String>,
    queryState: MutableState<String>,
    entries: SnapshotStateList<AccEntry>,
    resultState: MutableState<AccJournal>,
    loadingState: MutableState<Boolean>,
) {
    // Requests the page after the one given, for example page 2 gives page 3, with the current
    // filters.
    val result = runCatching {
        repo.accountingJournal(
            from,
            to,
            typeState.value.ifBlank { null },
            queryState.value.ifBlank { null },
            page = journal.page + 1,
        )
    }
    // On failure nothing changes, so calling again requests the same page.
    if (result.isSuccess) {
        val journal = result.getOrThrow()
        resultState.value = journal
        // Appends without removing duplicates, so the list grows across pages.
        entries.addAll(journal.entries)
    }
    loadingState.value = false
}
