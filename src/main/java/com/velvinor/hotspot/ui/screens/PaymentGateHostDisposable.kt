package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.velvinor.hotspot.ui.screens.settings.PaymentGate

/**
 * عند التخلّص ينقص عدد الاستضافات الداخلية في PaymentGate بواحد.
 */
class PaymentGateHostDisposable : DisposableEffectResult {
    override fun dispose() {
        // Each dispose lowers innerHosts by one, so call it once per host.
        PaymentGate.innerHosts -= 1
    }
}
