/*
 * Handed back from a DisposableEffect so that leaving composition detaches the observer; adding it
 * to the lifecycle is left to the caller.
 */
package com.velvinor.hotspot.ui.screens.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Adapter bridging a raw [LifecycleEventObserver] into a DisposableEffect. */
class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removal needs the same observer instance that was added.
     */
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
