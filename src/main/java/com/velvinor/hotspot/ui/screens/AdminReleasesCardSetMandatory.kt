/*
 * Sends the mandatory flag for one release, reports the outcome through the view model, and closes
 * the confirmation.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.PlatformAdminRepository
import com.velvinor.hotspot.data.model.AppReleaseItem
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.ui.AuthViewModel

internal suspend fun setMandatory(
    repo: PlatformAdminRepository,
    release: AppReleaseItem,
    on: Boolean,
    viewModel: AuthViewModel,
    reload: MutableIntState,
    busy: MutableState<Boolean>,
    askMandatory: MutableState<Pair<AppReleaseItem, Boolean>?>,
) {
    runCatching { repo.setReleaseMandatory(release.id, on) }
        .onSuccess {
            viewModel.showSuccess(if (on) "صار الإصدار ${release.versionName} إجباري." else "صار التحديث اختياري.")
            // Incremented only on success, so reload changes only when the server accepted the
            // flag.
            reload.intValue++
        }
        .onFailure { viewModel.showError((it as? ApiException)?.message ?: "تعذر الحفظ.") }
    // Runs after either outcome and re-enables the buttons that AdminReleasesToggleButton disabled
    // before launching this call.
    busy.value = false
    askMandatory.value = null
}
