package com.velvinor.hotspot.ui.screens.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Shared, observable state for the payment confirmation dialog. A screen posts
 * a [Request] into [pending]; whatever host renders the dialog reads it from here.
 */
object PaymentGate {
    /**
     * Null means no dialog is pending. Because this is snapshot state, setting it recomposes every
     * host that reads it.
     */
    var pending: Request? by mutableStateOf(null)
    var innerHosts: Int by mutableStateOf(0)

    class Request(
        val title: String,
        val detail: String?,
        val onCancel: () -> Unit,
        val action: () -> Unit,
    )
}
