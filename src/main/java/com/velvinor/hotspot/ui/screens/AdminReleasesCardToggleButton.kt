/*
 * Renders the dialog's confirm button. A tap marks the card busy and launches setMandatory in the
 * given scope. That call saves the flag, reports the result, bumps reload, then clears busy and
 * askMandatory.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.velvinor.hotspot.data.PlatformAdminRepository
import com.velvinor.hotspot.data.model.AppReleaseItem
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AdminReleasesToggleButton(
    on: Boolean,
    scope: CoroutineScope,
    repo: PlatformAdminRepository,
    release: AppReleaseItem,
    viewModel: AuthViewModel,
    busy: MutableState<Boolean>,
    reload: MutableIntState,
    askMandatory: MutableState<Pair<AppReleaseItem, Boolean>?>,
) {
    val enabled = !busy.value
    // Making a release mandatory uses the adminBad container with white text; switching back to
    // optional keeps the default colors.
    val colors = if (on) ButtonDefaults.buttonColors(containerColor = adminBad, contentColor = Color.White)
    else ButtonDefaults.buttonColors()
    Button(
        onClick = {
            busy.value = true
            scope.launch { setMandatory(repo, release, on, viewModel, reload, busy, askMandatory) }
        },
        enabled = enabled,
        colors = colors,
        content = { AdminReleasesButtonLabel(on) },
    )
}
