package com.velvinor.hotspot.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class HotspotAppCoroutineLambda(
    private val lockedDelegate: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        // Only clears the locked flag; nothing is done with the coroutine scope.
        lockedDelegate.value = false
    }
}
