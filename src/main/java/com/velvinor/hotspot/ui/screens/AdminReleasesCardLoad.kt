/*
 * Fetches the release list and writes either the list or an error message into the caller's state
 * holders.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.PlatformAdminRepository
import com.velvinor.hotspot.data.model.AppReleaseItem
import com.velvinor.hotspot.data.network.ApiException

internal suspend fun loadReleases(
    repo: PlatformAdminRepository,
    releases: MutableState<List<AppReleaseItem>>,
    error: MutableState<String?>,
) {
    runCatching { repo.appReleases() }
        .onSuccess {
            releases.value = it.releases
            // Clears any earlier error, so a successful retry hides the old message.
            error.value = null
        }
        .onFailure { error.value = (it as? ApiException)?.message ?: "تعذر تحميل الإصدارات." }
}
