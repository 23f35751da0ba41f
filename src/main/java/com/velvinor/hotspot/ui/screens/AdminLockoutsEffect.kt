/*
 * Suspending effect body that calls viewModel.loadSubscriptionLockouts() when invoked; the
 * CoroutineScope argument it receives is not used.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.ui.AuthViewModel

import kotlinx.coroutines.CoroutineScope

internal class AdminLockoutsEffect(
    private val viewModel: AuthViewModel,
) : suspend (CoroutineScope) -> Unit {
override suspend fun invoke(scope: CoroutineScope) {
        viewModel.loadSubscriptionLockouts()
}
}
