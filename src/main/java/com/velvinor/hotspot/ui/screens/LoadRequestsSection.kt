/*
 * Refreshes the admin top-up request list by calling loadRequests with append set to false,
 * handing over the caller's own MutableState holders so the UI observes whatever loadRequests
 * writes to them; being a private suspend function, it must be launched from a coroutine in this
 * file.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState

import com.velvinor.hotspot.data.model.AdminTopupRequest
import com.velvinor.hotspot.ui.AuthViewModel

private suspend fun loadRequestsSection(
    viewModel: AuthViewModel,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    filter: MutableState<String>,
    nextBefore: MutableState<String?>,
    requests: MutableState<List<AdminTopupRequest>>,
    counts: MutableState<Map<String, Int>>,
) {
    // Always loads the first page; nextBefore is passed along for loadRequests to set.
    loadRequests(viewModel, loading, error, query, filter, nextBefore, requests, counts, append = false)
}
