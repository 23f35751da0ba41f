package com.velvinor.hotspot.ui

import com.velvinor.hotspot.data.model.FinishRouterResult

/** يُكمل إعداد الراوتر (تأكيد النفق) والتحقّق من الاتصال عبر السيرفر. */
suspend fun AuthViewModel.finishRouter(accessToken: String): FinishRouterResult {
    val result = repository.finishRouter(accessToken)
    // Null or unconnected results throw; only a connected result is returned.
    if (result == null || !result.connected) {
        error(result?.error ?: "تعذّر اتصال الراوتر بالنفق.")
    }
    return result
}
