/*
 * Draws the centered, muted message that fills the firewall list when it has no rows to show. The
 * message depends on the search query and the current filter.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** "لا يوجد تطبيق بهذا الاسم" / "لا توجد تطبيقات لعرضها". */
internal class FirewallEmptyText(
    private val query: String,
    private val muted: Color,
    private val shown: MutableState<FirewallShown>,
) {
    /**
     * query and muted are fixed when the object is built, but shown is read on each composition,
     * so switching the filter changes the message without a new object.
     */
    @Composable operator fun invoke(item: LazyItemScope) {
        // Branches are checked in order, so a non-blank query gives the no-match message even
        // while Blocked is selected. Without a query, Blocked has its own message and any other
        // FirewallShown value falls back to the generic one.
        val msg = when {
            query.isNotBlank() -> "لا يوجد تطبيق بهذا الاسم."
            shown.value == FirewallShown.Blocked ->
                "لا يوجد تطبيق محظور. كل تطبيقاتك تستخدم الإنترنت."
            else -> "لا توجد تطبيقات لعرضها."
        }
        Text(
            msg,
            modifier = Modifier.fillMaxWidth().padding(top = 30.dp),
            color = muted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}
