/*
 * Labels the reseller status button: the first text when status is exactly "active", the second
 * text for any other status.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.velvinor.hotspot.data.model.ResellerItem

@Composable
private fun RowScope.ResellerStatusLabel(r: ResellerItem) {
    Text(
        if (r.status == "active") "إيقاف النقطة"
        else "تفعيل النقطة"
    )
}
