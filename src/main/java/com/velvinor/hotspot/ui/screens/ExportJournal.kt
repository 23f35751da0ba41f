package com.velvinor.hotspot.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.velvinor.hotspot.data.PlatformAdminRepository

// Exports the journal as CSV with the current filters (blank filters are sent
// as null); shows an error on failure and always clears the exporting flag.
internal suspend fun exportJournal(
    ctx: Context,
    repo: PlatformAdminRepository,
    from: String,
    to: String,
    typeState: MutableState<String>,
    queryState: MutableState<String>,
    errorState: MutableState<String>,
    exportingState: MutableState<Boolean>,
) {
    // Blank filter text is sent as null. runCatching also catches coroutine cancellation, so a
    // cancelled export shows the same error.
    runCatching {
            exportCsv(
                ctx,
                repo,
                from,
                to,
                typeState.value.ifBlank { null },
                queryState.value.ifBlank { null },
            )
        }
        .onFailure { errorState.value = "تعذر التصدير." }
    // Reached after both success and failure, because runCatching never rethrows.
    exportingState.value = false
}
