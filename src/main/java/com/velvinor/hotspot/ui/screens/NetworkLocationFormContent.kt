/*
 * Fills the location step by calling NetworkLocationSection with the shared auth state, the view
 * model and a literal true.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

@Composable
fun ColumnScope.NetworkLocationFormContent(state: AuthUiState, viewModel: AuthViewModel) {
    NetworkLocationSection(state, viewModel, true)
}
