package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * شاشة نجاح العملية. زر العرض يُظهر المستند ويُصفّر done، وزر الإغلاق يُصفّر done
 * ثم يستدعي onDone.
 */
@Composable
internal fun BankMoneyFlowDone(
    successTitle: String,
    doc: BankDoc,
    successLine: String,
    onDone: () -> Unit,
    showDoc: MutableState<BankDoc?>,
    done: MutableState<BankDoc?>,
) {
    // Both buttons clear done; print first hands doc to showDoc, and close clears done before
    // calling onDone.
    BankDoneContent(
        title = successTitle,
        amount = doc.amount,
        success = successLine,
        refNumber = doc.number,
        onPrint = { showDoc.value = doc; done.value = null },
        onClose = { done.value = null; onDone() },
    )
}
