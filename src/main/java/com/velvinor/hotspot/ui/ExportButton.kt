package com.velvinor.hotspot.ui

import android.net.Uri
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Button that opens the save dialog with "<stem>.xlsx" as the suggested file name.
@Composable
internal fun ExportButton(
    exportNetworkCardsExcel: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    stem: String,
) {
    // Keyed on the stem as well as the launcher, so a new stem gives a new lambda instead of
    // saving under the old name.
    val onClick = remember(exportNetworkCardsExcel, stem) {
        { exportNetworkCardsExcel.launch("$stem.xlsx") }
    }
    Button(
        onClick = onClick,
        content = { Text("تنزيل Excel") },
    )
}
