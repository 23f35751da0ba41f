/*
 * Label for the file-pick button; once apk is non-null, it asks to pick another file.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.UploadButtonLabel(
    apk: PickedApk?,
) {
    Text(if (apk == null) "اختيار ملف" else "اختيار ملف ثاني")
}
