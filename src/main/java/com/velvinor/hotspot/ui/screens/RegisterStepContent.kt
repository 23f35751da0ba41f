/*
 * Picks the registration form card for the current wizard step inside an AnimatedContentScope,
 * handing each card only the states its form edits. The fields live in MutableState objects held
 * by the caller, so values typed on one step are still there when the user returns to it.
 * pageError is passed to the first two forms, so an edit there clears the page-level message.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Wifi
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

@Composable
fun AnimatedContentScope.RegisterStepContent(
    step: Int,
    fullName: MutableState<String>,
    pageError: MutableState<String?>,
    phone: MutableState<String>,
    networkName: MutableState<String>,
    enTouched: MutableState<Boolean>,
    networkNameEn: MutableState<String>,
    portalHost: MutableState<String>,
    state: AuthUiState,
    viewModel: AuthViewModel
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only 0 and 1 have their own cards; every other value falls to the location card,
        // including negatives or anything above 2, so step 5 shows the location form.
        when (step) {
            0 -> OwnerFormCard(
                title = "بياناتك",
                icon = Icons.Rounded.Person
            ) {
                PersonFormContent(fullName, pageError, phone)
            }
            1 -> OwnerFormCard(
                title = "شبكتك",
                icon = Icons.Rounded.Wifi
            ) {
                NetworkNameFormContent(networkName, pageError, enTouched, networkNameEn, portalHost)
            }
            else -> OwnerFormCard(
                title = "الموقع",
                icon = Icons.Rounded.Place
            ) {
                NetworkLocationFormContent(state, viewModel)
            }
        }
    }
}
