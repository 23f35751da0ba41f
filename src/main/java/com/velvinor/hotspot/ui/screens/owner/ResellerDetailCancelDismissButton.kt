/*
 * Dismiss button for the cancel dialog. It only clears `cancelling`, so it makes no server call
 * and leaves the busy, error and info states untouched.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.AccountEntry

//  زر التراجع: يغلق حوار الإلغاء فقط
@Composable
internal fun ResellerDetailCancelDismissButton(
    cancelling: MutableState<AccountEntry?>,
) {
    TextButton(onClick = { cancelling.value = null }) {
        Text("تراجع")
    }
}
