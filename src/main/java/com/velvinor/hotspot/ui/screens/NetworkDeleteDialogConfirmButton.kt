/*
 * Confirm button for the network-deletion dialog. A click passes the typed confirmation text to
 * confirmNetworkDeletion, and the button is enabled only once a deletion preview is loaded, no
 * deletion is busy and the text matches the target network's slug.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.NetworkDeletionPreview
import com.velvinor.hotspot.data.model.PlatformNetwork
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

internal class NetworkDeleteDialogConfirmButton(
    private val viewModel: AuthViewModel,
    private val typed: MutableState<String>,
    private val preview: NetworkDeletionPreview?,
    private val state: AuthUiState,
    private val target: PlatformNetwork,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The slug check ignores case and surrounding spaces, so " MyNet " matches slug "mynet".
        // The view model still receives the raw, untrimmed typed.value.
        Button(
            onClick = { viewModel.confirmNetworkDeletion(typed.value) },
            enabled = preview != null && !state.networkDeletionBusy && typed.value.trim().lowercase() == target.slug.lowercase(),
        ) { Text("حذف نهائي ودائم") }
    }
}
