/*
 * Approves a device key through the account service and shows a success or error message through
 * the view model.
 */
package com.velvinor.hotspot.ui.screens.settings

import androidx.compose.runtime.MutableIntState

import com.velvinor.hotspot.data.model.DeviceKeyItem
import com.velvinor.hotspot.ui.AuthViewModel

internal suspend fun approvePaymentDevice(model: AuthViewModel, item: DeviceKeyItem, reload: MutableIntState) {
    runCatching { model.account.approveDeviceKey(item.keyId) }
        .onSuccess {
            model.showSuccess("تم اعتماد الجوال.")
            // Changing this state value makes any code reading reload recompose or rerun.
            reload.intValue = reload.intValue + 1
        }.onFailure { model.showError(it.apiMessage("تعذر الاعتماد.")) }
}
