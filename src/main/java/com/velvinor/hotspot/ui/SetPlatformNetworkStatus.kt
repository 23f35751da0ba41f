/*
 * Sends a suspend or resume request for one platform network. On success it patches the local
 * list, sets an info message and reloads the list; on failure it shows a user-facing error.
 */
package com.velvinor.hotspot.ui

import com.velvinor.hotspot.data.model.PlatformNetwork

internal suspend fun AuthViewModel.setPlatformNetworkStatus(
    suspended: Boolean,
    network: PlatformNetwork,
) {
    val target = if (suspended) "SUSPENDED" else "ACTIVE"
    // The repository receives the uppercase status, while the local copy stores it lowercased:
    // "SUSPENDED" becomes "suspended".
    runCatching { platformAdminRepository.setNetworkStatus(network.id, target) }
        .onSuccess {
            state = state.copy(
                platformNetworks = state.platformNetworks.map { item ->
                    if (item.id == network.id) item.copy(status = target.lowercase()) else item
                },
                platformError = null,
                infoMessage = if (suspended) "أُوقفت شبكة ${network.name}." else "عادت شبكة ${network.name} للعمل.",
            )
            loadPlatformNetworks()
        }
        .onFailure {
            state = state.copy(
                platformError = null,
                error = it.toUserFacingError("تعذر تغيير حالة الشبكة."),
            )
        }
}
