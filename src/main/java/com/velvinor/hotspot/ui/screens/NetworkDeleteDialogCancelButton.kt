/*
 * Cancel button for the network-deletion dialog. A click calls cancelNetworkDeletion on the view
 * model, and the button is disabled while state.networkDeletionBusy is true, so it cannot be used
 * during a running deletion.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

internal class NetworkDeleteDialogCancelButton(
    private val viewModel: AuthViewModel,
    private val state: AuthUiState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = { viewModel.cancelNetworkDeletion() },
            enabled = !state.networkDeletionBusy,
        ) { Text("إلغاء") }
    }
}
