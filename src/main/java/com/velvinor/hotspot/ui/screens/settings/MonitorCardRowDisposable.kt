package com.velvinor.hotspot.ui.screens.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes the registered lifecycle observer from its owner when the effect leaves composition.
 */
class MonitorCardRowDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, so the observer never outlives
     * the composable.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
