/*
 * Adds the observer to the owner's lifecycle at once and returns a result whose dispose removes
 * that same observer. Used as a DisposableEffect's cleanup, each registration is paired with
 * exactly one removal.
 */
package com.velvinor.hotspot.ui.screens.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Observes this owner's lifecycle until the returned result is disposed. */
internal fun LifecycleOwner.preparePermissionsReturnObserverDisposable(observer: LifecycleEventObserver): DisposableEffectResult {
    lifecycle.addObserver(observer)
    return object : DisposableEffectResult {
        override fun dispose() { lifecycle.removeObserver(observer) }
    }
}
