/*
 * Supplies the body of a login button: a small spinner while the auth state reports loading, and a
 * fixed text label otherwise.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.ui.AuthUiState

private class NetworkOwnerLoginButtonContent(
    private val state: AuthUiState,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The state is a constructor value, so the content changes only when a new instance is
        // built with a newer state.
        if (state.isLoading) {
            // The spinner is kept at 20.dp with a 2.dp stroke and drawn in onPrimary.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text("دخول")
        }
    }
}
