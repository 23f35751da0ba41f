package com.velvinor.hotspot.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope

/** Callback that hands its captured scope, states and view model to [runSettingsHubAuthAction]. */
internal class SettingsHubAuthAction(private val scope: CoroutineScope, private val confirmLogout: MutableState<Boolean>, private val confirmLogoutAll: MutableState<Boolean>, private val model: AuthViewModel, private val deleteAsk: MutableState<Boolean>, private val moreOpen: MutableState<Boolean>, private val busy: MutableState<Boolean>, private val onDone: () -> Unit) : Function0<Any> {

    /**
     * Arguments go through in constructor order, which must match runSettingsHubAuthAction's
     * parameter order. Its result is returned unchanged as Any.
     */
    override fun invoke(): Any {
        return runSettingsHubAuthAction(scope, confirmLogout, confirmLogoutAll, model, deleteAsk, moreOpen, busy, onDone)
    }
}
