/*
 * Shows the confirmation heading in extra-bold: when making a release mandatory, it names its
 * versionName; otherwise it asks generically about cancelling the mandatory flag.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.velvinor.hotspot.data.model.AppReleaseItem

@Composable
internal fun AdminReleasesTitle(on: Boolean, release: AppReleaseItem) {
    Text(
        if (on) "جعل ${release.versionName} إجباري؟"
        else "إلغاء الإجبار؟",
        fontWeight = FontWeight.ExtraBold,
    )
}
