/*
 * Shows a tappable save label only while the phone number being edited in phoneState differs from
 * the stored whatsappPhone in settings. A tap calls saveOwnerAlerts with the scope, settingsState
 * and viewModel. It also passes the typed phone under "whatsapp_phone" and a copy of settings with
 * that phone, where a blank phone becomes null. The class is itself a composable lambda, so it can
 * fill a () -> Unit slot.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velvinor.hotspot.data.model.OwnerAlertSettings
import com.velvinor.hotspot.ui.AuthViewModel

import kotlinx.coroutines.CoroutineScope

internal class OwnerAlertSaveButton(
    private val settings: OwnerAlertSettings,
    private val scope: CoroutineScope,
    private val viewModel: AuthViewModel,
    private val phoneState: MutableState<String>,
    private val settingsState: MutableState<OwnerAlertSettings>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading through the delegate during composition subscribes this function to phoneState,
        // so each keystroke recomposes it and re-evaluates changed.
        val phone by phoneState
        // orEmpty lets a null stored phone equal an empty field: stored null and typed "" hide the
        // button.
        val changed = phone != settings.whatsappPhone.orEmpty()
        if (!changed) return
        // The request map carries the phone exactly as typed, while the settings copy turns blank
        // into null: typing "  " sends "  " but stores null.
        Text(
            "حفظ",
            color = OGold,
            fontWeight = FontWeight.Bold,
            modifier =
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = { saveOwnerAlerts(
                        scope,
                        settingsState,
                        viewModel,
                        mapOf(
                            "whatsapp_phone" to phone),
                        settings.copy(whatsappPhone = phone.takeIf { it.isNotBlank() }),
                    ) })
                    .padding(8.dp),
        )
    }
}
