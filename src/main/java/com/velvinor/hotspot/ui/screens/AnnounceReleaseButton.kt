/*
 * Confirms a release announcement: it marks busy, calls repository.announceRelease in scope and
 * reports the result through viewModel. On success it increments releaseReloadToken so code
 * observing it can reload.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.velvinor.hotspot.data.PlatformAdminRepository
import com.velvinor.hotspot.data.model.AppReleaseItem
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.ui.AuthViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
 fun AnnounceReleaseButton(
    scope: CoroutineScope,
    repository: PlatformAdminRepository,
    r: AppReleaseItem,
    viewModel: AuthViewModel,
    busy: MutableState<Boolean>,
    releaseReloadToken: MutableIntState,
    askAnnounce: MutableState<AppReleaseItem?>,
) {
    Button(
        onClick = {
            busy.value = true
            scope.launch {
                // Any thrown exception becomes a failure; only an ApiException's message is shown,
                // otherwise a fixed fallback text.
                runCatching { repository.announceRelease(r.id) }
                    .onSuccess { viewModel.showSuccess("انرسل الإشعار للكل."); releaseReloadToken.intValue++ }
                    .onFailure { viewModel.showError((it as? ApiException)?.message ?: "تعذر الإرسال.") }
                // Runs after either outcome, so busy always clears and the prompt closes even when
                // the send fails.
                busy.value = false
                askAnnounce.value = null
            }
        },
        enabled = !busy.value,
    ) { Text("أرسل الآن") }
}
