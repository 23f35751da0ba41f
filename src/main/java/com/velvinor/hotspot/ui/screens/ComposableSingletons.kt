package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The labels of the admin's new-network dialog buttons (`CreateNetworkButton`, `DismissButton`). */
object ComposableSingletons {
    object PlatformAdminScreenKt {
        internal val createLabel: @Composable RowScope.() -> Unit = { Text("إنشاء") }
        internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("إلغاء") }
    }
}
