/*
 * Cancels a platform withdrawal through the repository, then either shows the returned profit data
 * or passes a readable error to the done callback.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.PlatformAdminRepository
import com.velvinor.hotspot.data.model.PlatformProfit
import com.velvinor.hotspot.data.model.PlatformWithdrawal
import com.velvinor.hotspot.ui.toUserFacingError

internal suspend fun cancelPlatformWithdrawal(
    repository: PlatformAdminRepository,
    withdrawal: PlatformWithdrawal,
    reason: String,
    data: MutableState<PlatformProfit?>,
    cancelling: MutableState<PlatformWithdrawal?>,
    done: (String) -> Unit
) {
    // Any thrown failure goes to done with a fixed fallback message and leaves both states
    // unchanged.
    runCatching { repository.cancelPlatformWithdrawal(withdrawal.id, reason) }
        .onSuccess { updated ->
            data.value = updated
            // Clearing cancelling only on success keeps the withdrawal selected if the call fails.
            cancelling.value = null
        }
        .onFailure { done(it.toUserFacingError("تعذر الإلغاء.")) }
}
