/*
 * Builds the announcement preview that quotes r.versionName; a non-null announcedAt appends a
 * warning that this release was announced before.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.AppReleaseItem

@Composable
 fun AnnounceReleaseNote(
    r: AppReleaseItem,
) {
    Text(
        "بيوصل لكل المستخدمين في الجرس وإشعار على الجوال: \"تحديث جديد لتطبيق إشعار — الإصدار ${r.versionName}\" مع أول ثلاث نقاط من الجديد." +
            (r.announcedAt?.let { "\n\nانتبه: انرسل إشعار لهذا الإصدار من قبل (${adminAgo(it) ?: it})." } ?: ""),
        fontSize = 21.sp,
    )
}
