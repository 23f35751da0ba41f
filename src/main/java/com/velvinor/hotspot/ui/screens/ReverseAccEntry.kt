package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.model.AccEntry
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.toUserFacingError

/** يعكس القيد؛ وعند الفشل يمرّر نص الخطأ إلى setError. */
internal suspend fun reverseAccEntry(
    viewModel: AuthViewModel, entry: AccEntry, reason: String,
    setError: (String?) -> Unit, onReversed: (AccEntry) -> Unit,
    setReversing: (Boolean) -> Unit,
) = runCatching { viewModel.platformAdminRepository.accountingReverse(entry.id, reason) }
    .onSuccess { reversed -> setReversing(false); setError(null); onReversed(reversed) }
    .onFailure { setError(it.toUserFacingError("تعذر العكس.")) }
