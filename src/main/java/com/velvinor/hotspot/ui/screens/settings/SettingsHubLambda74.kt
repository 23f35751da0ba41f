package com.velvinor.hotspot.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope

/** Callback that hands its captured scope, states and view model to [runSettingsHubAuthAction]. */
internal class SettingsHubAuthAction(private val scope: CoroutineScope, private val state: MutableState<Boolean>, private val state1: MutableState<Boolean>, private val model: AuthViewModel, private val state2: MutableState<Boolean>, private val state3: MutableState<Boolean>, private val state4: MutableState<Boolean>, private val function: () -> Unit) : Function0<Any> {

    /**
     * Arguments go through in constructor order, which must match runSettingsHubAuthAction's
     * parameter order. Its result is returned unchanged as Any.
     */
    override fun invoke(): Any {
        return runSettingsHubAuthAction(scope, state, state1, model, state2, state3, state4, function)
    }
}
