/*
 * A text button that hands the five network form values to a create callback, reading the shared
 * states only at the moment it is tapped.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CreateNetworkButton(
  private val ready: Boolean,
  private val busy: Boolean,
  private val onCreate: (
    name: String,
    phone: String,
    password: String,
    ownerName: String,
    portalHost: String,
  ) -> Unit,
  private val name: MutableState<String>,
  private val phone: MutableState<String>,
  private val password: MutableState<String>,
  private val ownerName: MutableState<String>,
  private val portalHost: MutableState<String>,
) {
  @Composable
  public operator fun invoke() {
    // Taps pass through only while ready is true and busy is false, and the values go positionally
    // as name, phone, password, owner, host, so the callback's order must match.
    TextButton(onClick = {
        onCreate(name.value, phone.value, password.value, ownerName.value, portalHost.value)
    },
        enabled = ready && !busy,
        content = ComposableSingletons.PlatformAdminScreenKt.createLabel)
  }
}
