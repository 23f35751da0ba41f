/*
 * A text button with the shared cancel label that runs the given dismiss callback when tapped.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class DismissButton(
  private val onDismiss: () -> Unit,
) {
  @Composable
  public operator fun invoke() {
    TextButton(onDismiss, content = ComposableSingletons.PlatformAdminScreenKt.cancelLabel)
  }
}
