/*
 * Adapts an AuthViewModel into a (String) -> Unit that forwards each message to showError.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.ui.AuthViewModel

internal class AuthShowErrorReference(private val receiver: AuthViewModel) : (String) -> Unit {
    override fun invoke(message: String) {
        receiver.showError(message)
    }
}
