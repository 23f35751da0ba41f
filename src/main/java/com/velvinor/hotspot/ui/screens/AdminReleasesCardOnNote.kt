/*
 * Explains the chosen setting in 21sp text: when on, the note names r.versionName and says older
 * installs get an update screen that cannot be closed; when off, it says users may postpone again.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.AppReleaseItem

@Composable
 fun AdminReleasesCardOnNote(
    on: Boolean,
    r: AppReleaseItem,
) {
    Text(
        if (on) {
            "كل من عنده نسخة أقدم من ${r.versionName} بتطلع له شاشة تحديث ما تنقفل لين يحدّث. استخدمه لما النسخ القديمة ما تشتغل مع السيرفر."
        } else {
            "الناس يقدرون يأجلون التحديث مرة ثانية."
        },
        fontSize = 21.sp,
    )
}
