/*
 * Stores the expected recipient count in a nullable state, leaving it null whenever no count is
 * available.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState

import com.velvinor.hotspot.data.model.PlatformNetwork
import com.velvinor.hotspot.ui.AuthViewModel

// Asks the server how many owners the message would reach, without sending it.
internal suspend fun previewOwnerCount(
    count: MutableState<Int?>,
    audience: MutableState<String>,
    target: MutableState<PlatformNetwork?>,
    viewModel: AuthViewModel,
) {
    // Clearing first makes the count read as unknown while the request runs.
    count.value = null
    // A network audience without a selected network has nothing to preview.
    if (audience.value == "network" && target.value == null) return
    // Any exception becomes null instead of reaching the caller.
    count.value = runCatching {
        viewModel.platformAdmin.messageOwners(
            audience = audience.value,
            title = "معاينة",
            body = "معاينة",
            networkId = target.value?.id,
            dryRun = true,
        )
    }.getOrNull()?.owners
}
