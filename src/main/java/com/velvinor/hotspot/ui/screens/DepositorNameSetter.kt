package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.ui.AuthViewModel

/**
 * Forwards each edit of the depositor name unchanged to the view model.
 */
class DepositorNameSetter(private val model: AuthViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        model.setTopupDepositorName(p1)
    }
}
