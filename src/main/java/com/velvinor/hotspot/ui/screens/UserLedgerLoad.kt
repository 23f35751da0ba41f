/*
 * Fetches the next page of one user's accounting journal and appends it to a Compose list, with a
 * loading flag set around the request.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velvinor.hotspot.data.PlatformAdminRepository
import com.velvinor.hotspot.data.model.AccEntry

internal suspend fun loadUserLedgerPage(
    loading: MutableState<Boolean>,
    range: MutableState<AccRange>,
    repository: PlatformAdminRepository,
    userId: String,
    type: MutableState<String>,
    page: MutableState<Int>,
    direction: MutableState<String>,
    entries: SnapshotStateList<AccEntry>
) {
    loading.value = true
    // Date bounds come from the currently selected range, and a blank type is sent as null.
    val (from, to) = range.value.rangeDates()
    runCatching {
        // page holds the last loaded page, so page 0 requests page 1 and then becomes 1. A failure
        // is silently dropped, which leaves page and entries unchanged.
        repository.accountingJournal(
            from,
            to,
            type.value.ifBlank { null },
            null,
            userId,
            page.value + 1,
            direction.value
        )
    }.onSuccess {
        page.value++
        entries.addAll(it.entries)
    }
    // This line runs after success or failure because runCatching catches the error.
    loading.value = false
}
