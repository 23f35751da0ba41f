/*
 * Effect disposal that clears FLAG_SECURE from the activity's window; a null activity or window
 * makes it a no-op.
 */
package com.velvinor.hotspot.ui.screens

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

private class ClearSecureFlagEffect(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() = activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) ?: Unit
}
