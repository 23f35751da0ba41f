package com.velvinor.hotspot.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.velvinor.hotspot.security.AppSettings
import com.velvinor.hotspot.security.DeviceAuth

/**
 * Serves as a DisposableEffect body: invoke passes the captured values, along with the effect
 * scope, to hotspotAppLifecycleEffect.
 */
class HotspotAppLifecycleEffect(
    val lifecycleOwner: LifecycleOwner,
    val appSettings: AppSettings,
    val authViewModel: AuthViewModel,
    val lockedState: MutableState<*>,
    val lastStopAtState: MutableState<*>
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return hotspotAppLifecycleEffect(lifecycleOwner, appSettings, authViewModel, lockedState, lastStopAtState, scope)
    }
}

/**
 * The app lock's watch over the activity: a stop notes the time in [lastStopAtState] (the Long
 * lastStopAt), and a start after at least `lockAfterSeconds` away, with the lock on and a saved
 * session, sets [lockedState] (the Boolean locked). The observer goes when the effect leaves.
 */
@Suppress("UNCHECKED_CAST")
internal fun hotspotAppLifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    appSettings: AppSettings,
    authViewModel: AuthViewModel,
    lockedState: MutableState<*>,
    lastStopAtState: MutableState<*>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val locked = lockedState as MutableState<Boolean>
    val lastStopAt = lastStopAtState as MutableState<Long>
    val observer = LifecycleEventObserver { _, event ->
        // Never re-lock while our own biometric/device-credential dialog is up.
        if (DeviceAuth.prompting) return@LifecycleEventObserver
        when (event) {
            Lifecycle.Event.ON_STOP -> lastStopAt.value = System.currentTimeMillis()
            Lifecycle.Event.ON_START -> {
                val away = System.currentTimeMillis() - lastStopAt.value
                // lastStopAt 0 means the app has not been stopped since this state was
                // created, so the first start never locks. away is in milliseconds, while
                // lockAfterSeconds is multiplied as a Long before the comparison.
                if (appSettings.appLock && lastStopAt.value > 0 &&
                    authViewModel.hasSavedSession() &&
                    away >= appSettings.lockAfterSeconds * 1000L
                ) {
                    locked.value = true
                }
            }
            else -> {}
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return scope.onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}
