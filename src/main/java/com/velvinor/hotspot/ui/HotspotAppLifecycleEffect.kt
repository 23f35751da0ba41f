package com.velvinor.hotspot.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.velvinor.hotspot.security.AppSettings

/**
 * Serves as a DisposableEffect body: invoke passes the captured values, along with the effect
 * scope, to hotspotAppLifecycleEffect.
 */
class HotspotAppLifecycleEffect(
    val lifecycleOwner: LifecycleOwner,
    val appSettings: AppSettings,
    val authViewModel: AuthViewModel,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return hotspotAppLifecycleEffect(lifecycleOwner, appSettings, authViewModel, firstState, secondState, scope)
    }
}
