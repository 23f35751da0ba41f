/*
 * Loads the admin top-up request board into Compose state holders and pages through it with a
 * cursor. loadRequests does the work, reading the query, fallback query and cursor states and
 * writing the request list, counts, next cursor, loading flag and error. startRefresh launches it
 * in a coroutine scope to fetch the first page again. The small read and set helpers only get or
 * assign a state's value.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.AdminTopupRequest
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readBefore(state: MutableState<String?>): String? = state.value

private fun readRequests(state: MutableState<List<AdminTopupRequest>>): List<AdminTopupRequest> = state.value

private fun readCounts(state: MutableState<Map<String, Int>>): Map<String, Int> = state.value

private fun readFallbackQuery(state: MutableState<String>): String = state.value

private fun readQuery(state: MutableState<String>): String = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readError(state: MutableState<String?>): String? = state.value

private fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setRequests(state: MutableState<List<AdminTopupRequest>>, value: List<AdminTopupRequest>) {
    state.value = value
}

private fun setCounts(state: MutableState<Map<String, Int>>, value: Map<String, Int>) {
    state.value = value
}

private fun setNextBefore(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * The `append` flag picks the mode: false reloads from the first page, and true adds the next page
 * after the current `before` cursor.
 */
internal suspend fun loadRequests(
    model: AuthViewModel,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    fallbackQuery: MutableState<String>,
    before: MutableState<String?>,
    requests: MutableState<List<AdminTopupRequest>>,
    counts: MutableState<Map<String, Int>>,
    append: Boolean,
) {
    // With no access token the function returns at once, so it changes neither the loading flag
    // nor the error.
    val token = model.accessToken ?: return
    setLoading(loading, true)
    setError(error, null)
    // The cursor is sent only when appending. A CancellationException is thrown again instead of
    // being treated as a failed load, so a cancelled load never sets the error message.
    val result = runCatching {
        model.authRepository.listTopupRequests(
            token,
            // The fallback query is only sent when the main query is blank
            if (readQuery(query).isBlank()) readFallbackQuery(fallbackQuery) else "",
            readQuery(query),
            if (append) readBefore(before) else null,
        )
    }
    (result.exceptionOrNull() as? CancellationException)?.let { throw it }
    // On success, appending concatenates the pages, so 20 shown requests plus 10 fetched gives 30.
    // A reload replaces the list, and the counts are always replaced.
    result.getOrNull()?.let { board ->
        setRequests(requests, if (append) readRequests(requests) + board.requests else board.requests)
        setCounts(counts, board.counts)
        // The cursor stored here is the one the next append sends as `before`.
        setNextBefore(before, board.nextBefore)
    }
    // Any other failure keeps the old list and sets a fixed user-facing message.
    if (result.exceptionOrNull() != null) setError(error, "تعذر تحميل الطلبات. اسحب للتحديث أو حاول بعد قليل.")
    setLoading(loading, false)
}

private fun openRequest(model: AuthViewModel, request: AdminTopupRequest) {
    model.openTopupRequestById(request.id)
}

/**
 * The load is launched with append false, so it starts from the first page and overwrites the
 * stored cursor.
 */
private fun startRefresh(
    scope: CoroutineScope,
    model: AuthViewModel,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    fallbackQuery: MutableState<String>,
    before: MutableState<String?>,
    requests: MutableState<List<AdminTopupRequest>>,
    counts: MutableState<Map<String, Int>>,
) {
    scope.launch {
        loadRequests(model, loading, error, query, fallbackQuery, before, requests, counts, false)
    }
}
