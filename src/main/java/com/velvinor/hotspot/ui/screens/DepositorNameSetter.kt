/*
 * Wraps AuthViewModel.setTopupDepositorName as a plain (String) -> Unit, passing each name through
 * unchanged.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.ui.AuthViewModel

class DepositorNameSetter(private val model: AuthViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        model.setTopupDepositorName(name)
    }
}
