/*
 * Invoking it clears the app lock by writing false to the shared locked state.
 */
package com.velvinor.hotspot.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class HotspotAppUnlockEffect(
    private val lockedState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        // Undoes the true the lifecycle effect sets on start after enough time away.
        lockedState.value = false
    }
}
