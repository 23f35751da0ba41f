package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.velvinor.hotspot.hotspot.HotspotUrlPolicy

/**
 * Holds the arguments for one ManualLinkingSection call so it can run as a composable lambda. The
 * Composer and changed come after bits2, and field order must match the callee's parameters
 * exactly.
 */
class PortalManualLinking(
    val title: String,
    val urlPolicy: HotspotUrlPolicy,
    val subtitle: String,
    val count: Int,
    val isVisible: Boolean,
    val modifier: Modifier,
    val onChange: (String) -> Unit,
    val onConfirm: () -> Unit,
    val onCancel: () -> Unit,
    val onRetry: () -> Unit,
    val onDismiss: () -> Unit,
    val onValueChange: (String) -> Unit,
    val onSelect: (String) -> Unit,
    val onAction: (String) -> Unit,
    val bits: Int,
    val bits1: Int,
    val bits2: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        return ManualLinkingSection(
            title,
            urlPolicy,
            subtitle,
            count,
            isVisible,
            modifier,
            onChange,
            onConfirm,
            onCancel,
            onRetry,
            onDismiss,
            onValueChange,
            onSelect,
            onAction,
            bits,
            bits1,
            bits2,
            composer,
            changed
        )
    }
}
