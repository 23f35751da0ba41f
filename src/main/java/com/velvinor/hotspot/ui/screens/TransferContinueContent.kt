/*
 * Shows the continue button for the account step of a transfer flow and starts the account lookup
 * when it is pressed. The button's busy and enabled states come from MutableStates owned by the
 * caller, and the click hands those same state holders to lookup so it can read and update them.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds references only; the states belong to the caller, so any change made through them here or
 * by lookup is visible to the rest of the screen.
 */
internal class TransferContinueContent(
    private val scope: CoroutineScope,
    private val shake: Animatable<Float, AnimationVector1D>,
    private val viewModel: AuthViewModel,
    private val busy: MutableState<Boolean>,
    private val accountNo: MutableState<String>,
    private val accountError: MutableState<String?>,
    private val verifiedFor: MutableState<String?>,
) {
    @Composable
    fun invoke(animatedScope: AnimatedVisibilityScope) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Spacer(Modifier.height(18.dp))
                        val isBusy by busy
                        // These delegated reads recompose the column when busy or the account
                        // number changes; for example, "12345" (5 characters) leaves the button
                        // disabled, while "123456" enables it.
                        val currentAccount by accountNo
                        // Busy flag, then whether the account number is long enough to continue
                        PremiumActionButton(
                            "متابعة",
                            isBusy,
                            currentAccount.length >= 6,
                            remember(scope, shake, viewModel) {
                                {
                                    // The remembered lambda is rebuilt only when scope, shake or
                                    // viewModel change; the state holders are passed as objects,
                                    // so lookup sees their values at click time, not those from
                                    // composition.
                                    lookup(scope, accountNo, accountError, shake, busy, viewModel, verifiedFor)
                                }
                            },
                        )
                    }
    }
}
