/*
 * Builds an identity string for a network from its default-route gateway and sorted DNS addresses,
 * then compares such strings to tell networks apart.
 */
package com.velvinor.hotspot.monitor

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

object PortalNetworkIdentity {
    fun of(context: Context, network: Network?): String? {
        if (network == null) return null
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val properties = runCatching { connectivity.getLinkProperties(network) }.getOrNull() ?: return null
        val gateway = properties.routes
            .firstOrNull { it.isDefaultRoute && it.gateway != null }
            ?.gateway
            ?.hostAddress
        // Sorting keeps the key the same whatever order the DNS servers are listed in.
        val dns = properties.dnsServers
            .mapNotNull { it.hostAddress }
            .sorted()
            .joinToString(",")
            .takeIf(String::isNotBlank)
        return listOfNotNull(gateway, dns).takeIf { it.isNotEmpty() }?.joinToString("|")
    }

    fun isDifferentNetwork(captured: String?, current: String?): Boolean {
        // A missing key on either side never counts as a change.
        if (captured.isNullOrBlank() || current.isNullOrBlank()) return false
        return captured != current
    }

    fun isKnown(known: Set<String>, current: String?): Boolean {
        // An unreadable current key, or nothing recorded yet, counts as known.
        if (current.isNullOrBlank()) return true
        if (known.isEmpty()) return true
        return current in known
    }
}
