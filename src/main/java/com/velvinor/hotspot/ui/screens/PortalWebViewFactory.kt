/*
 * Stores a connectivity manager, callbacks and settings for one autoLinkHotspot call, so the call
 * can be made later from just a Context. Each invoke returns autoLinkHotspot's result typed as
 * Any?.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.net.ConnectivityManager
import com.velvinor.hotspot.hotspot.HotspotUrlPolicy

class PortalWebViewFactory(
    val connectivityManager: ConnectivityManager,
    val onLinkResult: (String, String) -> Unit,
    val onSelect: (UsageLevel) -> Unit,
    val networkName: String,
    val maxClients: Int,
    val onClientsChanged: (Int) -> Unit,
    val onRefresh: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onEnableHotspot: () -> Unit,
    val isEnabled: Boolean,
    val isAutoLinking: Boolean,
    val urlPolicy: HotspotUrlPolicy,
    val url: String,
    val onUrlChange: (String) -> Unit,
    val onDismiss: () -> Unit
) : Function1<Context, Any?> {
    /**
     * The Context is appended after the fifteen stored fields. Four callbacks share the () -> Unit
     * type, so a reordering still compiles and must match autoLinkHotspot's parameter order.
     */
    override fun invoke(context: Context): Any? {
        return autoLinkHotspot(
            connectivityManager,
            onLinkResult,
            onSelect,
            networkName,
            maxClients,
            onClientsChanged,
            onRefresh,
            onOpenSettings,
            onEnableHotspot,
            isEnabled,
            isAutoLinking,
            urlPolicy,
            url,
            onUrlChange,
            onDismiss,
            context
        )
    }
}
