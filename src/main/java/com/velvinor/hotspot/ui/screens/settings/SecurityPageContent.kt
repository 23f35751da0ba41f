/*
 * Renders the PIN part of the settings screen in one of three states, checked in order: a spinner
 * while pinStatus is null, a create row when there is no PIN, or change and forgot rows otherwise.
 * The rows only set the caller-owned creating or changing flags and do not act on them here.
 */
package com.velvinor.hotspot.ui.screens.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Pin
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.data.model.PinStatus

@Composable
internal fun ColumnScope.SecurityPageContent(
    hasPin: Boolean,
    pinStatus: MutableState<PinStatus?>,
    creating: MutableState<Boolean>,
    changing: MutableState<Boolean>,
) {
    // While the PIN status is still loading, show a small spinner.
    if (pinStatus.value == null) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.dp,
            )
        }
    } else if (!hasPin) {
        // Reached only after the status has loaded and hasPin is false; hasPin comes in apart from
        // pinStatus, so the null check above wins even if hasPin is already known.
        SettingsRow(
            icon = Icons.Rounded.Pin,
            iconTint = TileBlue,
            title = "إنشاء رمز شخصي",
            subtitle = "ما عندك رمز للحين — لازم قبل أي عملية مالية",
            onClick = { creating.value = true },
        )
    } else {
        // The subtitle is null, so the row shows no date, when the loaded status has no updatedAt.
        SettingsRow(
            icon = Icons.Rounded.Pin,
            iconTint = TileBlue,
            title = "تغيير الرمز الشخصي",
            subtitle = pinStatus.value?.updatedAt?.let { "آخر تغيير " + fmtDate(it) },
            onClick = { changing.value = true },
        )
        // Sets the same changing flag as the row above, so forgetting and changing the PIN start
        // one shared flow.
        SettingsRow(
            icon = Icons.Rounded.HelpOutline,
            iconTint = TileGray,
            title = "نسيت الرمز الشخصي",
            subtitle = "بكلمة المرور ورمز تحقق عبر واتساب",
            onClick = { changing.value = true },
        )
    }
}
