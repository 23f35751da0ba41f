/*
 * Shows an account section of settings rows whose clicks only change boolean states held by the
 * caller. The first row raises confirmLogout. The second row flips moreOpen, which relabels that
 * row and reveals two more rows inside an animated block; those rows raise confirmLogoutAll and
 * deleteAsk. No row sets a flag back to false, so resetting is left to the state owner.
 */
package com.velvinor.hotspot.ui.screens.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.SettingsSuggest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The states are passed in rather than created here, so the code that builds this class can read
 * and reset the same flags.
 */
internal class AccountHubContent(
    private val confirmLogout: MutableState<Boolean>,
    private val moreOpen: MutableState<Boolean>,
    private val confirmLogoutAll: MutableState<Boolean>,
    private val deleteAsk: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        SettingsRow(
            icon = Icons.AutoMirrored.Rounded.Logout,
            iconTint = TileRed,
            title = "تسجيل الخروج",
            subtitle = null,
            danger = true,
            showChevron = false,
            onClick = { confirmLogout.value = true },
        )
        SettingsRow(
            icon = Icons.Rounded.SettingsSuggest,
            iconTint = TileGray,
            title = if (moreOpen.value) "إخفاء الخيارات الأخرى" else "خيارات أخرى",
            subtitle = if (!moreOpen.value) "الخروج من كل الأجهزة، حذف الحساب" else null,
            showChevron = false,
            onClick = { moreOpen.value = !moreOpen.value },
        )
        // Fully qualified so the plain AnimatedVisibility is used instead of the ColumnScope one
        androidx.compose.animation.AnimatedVisibility(moreOpen.value) {
            // The Column keeps both hidden rows together, so they appear and disappear in one
            // animation.
            Column {
                SettingsRow(
                    icon = Icons.Rounded.PhoneAndroid,
                    iconTint = TileRed,
                    title = "الخروج من كل الأجهزة",
                    subtitle = "بما فيها هذا الجوال",
                    danger = true,
                    showChevron = false,
                    onClick = { confirmLogoutAll.value = true },
                )
                SettingsRow(
                    icon = Icons.Rounded.DeleteForever,
                    iconTint = TileRed,
                    title = "حذف الحساب",
                    subtitle = "نهائي ولا يمكن التراجع عنه",
                    danger = true,
                    showChevron = false,
                    onClick = { deleteAsk.value = true },
                )
            }
        }
    }
}
