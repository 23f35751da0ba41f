/*
 * Wraps runAccountingAction as a no-argument function object that can be passed as a () -> Unit
 * callback. The strings from and amt are fixed when the object is built, while the MutableState
 * holders are handed over as-is.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.PlatformAdminRepository
import kotlinx.coroutines.CoroutineScope

// Runs the accounting action with the captured scope, context, repository and state.
class AccountingAction(
    private val scope: CoroutineScope,
    private val to: MutableState<String>,
    private val context: Context,
    private val repository: PlatformAdminRepository,
    private val from: String,
    private val amt: String,
    private val amount: MutableState<String>,
    private val toId: MutableState<String>,
    private val n: MutableState<String>,
) : () -> Unit by {
    /**
     * The delegate lambda is built once per instance and reuses these constructor values on every
     * call.
     */
    runAccountingAction(scope, to, context, repository, from, amt, amount, toId, n)
}
