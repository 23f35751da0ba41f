/*
 * Reports which network the app should treat as current, and emits a snapshot each time that
 * choice or its properties may have changed. Construction registers a Wi-Fi-only callback that
 * keeps an ordered set of live Wi-Fi networks and increments a revision counter on every event.
 * changes() merges system default-network callbacks with that counter. On each trigger it picks a
 * network (portal network, then newest Wi-Fi, then the active network), passes it to
 * CaptivePortalSignInSession and sends a snapshot. Identical consecutive snapshots are dropped
 * before logging.
 */
package com.velvinor.hotspot.system

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.velvinor.hotspot.diagnostics.FieldLog
import com.velvinor.hotspot.monitor.PortalNetworkIdentity
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class AndroidNetworkObserver(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Throws during construction if the system returns no ConnectivityManager.
     */
    private val connectivityManager = appContext.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Insertion order records recency: the last element is the Wi-Fi network most recently
     * reported available. It is read and written only while holding its own monitor.
     */
    private val wifiNetworks = LinkedHashSet<Network>()
    /**
     * The value carries no meaning beyond changing; each increment is a new value, so collectors
     * in changes() wake up.
     */
    private val revision = MutableStateFlow(0L)

    init {
        trackWifiNetworks()
    }

    fun currentState(): AndroidNetworkState {
        return snapshot(relevantNetwork())
    }

    /**
     * AndroidNetworkState is a data class, so distinctUntilChanged compares every field; a change
     * to the gateway or handle alone still produces a new emission and log entry.
     */
    fun changes(): Flow<AndroidNetworkState> = callbackFlow {
        fun publish() {
            val network = relevantNetwork()
            CaptivePortalSignInSession.onDefaultNetworkChanged(network)
            trySend(snapshot(network))
        }

        val callback =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = publish()

                override fun onLost(network: Network) = publish()

                override fun onCapabilitiesChanged(
                    network: Network,
                    capabilities: NetworkCapabilities,
                ) = publish()

                override fun onLinkPropertiesChanged(
                    network: Network,
                    linkProperties: LinkProperties,
                ) = publish()
            }
        // Besides default-network changes, every Wi-Fi revision bump republishes the
        // relevant network, so Wi-Fi-only changes the default callback misses still arrive.
        connectivityManager.registerDefaultNetworkCallback(callback)
        // A StateFlow delivers its current value when collection starts, so this publishes once at
        // start alongside the explicit call below; distinctUntilChanged removes the duplicate
        // snapshot.
        launch { revision.collect { publish() } }
        publish()
        // Unregisters only the default-network callback when the collector cancels; the Wi-Fi
        // callback registered in init is separate and stays in place.
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged().onEach { state ->
        // Logs each distinct network state reported by the system.
        FieldLog.info(
            "NET",
            if (state.connected) "حالة الشبكة تغيّرت" else "لا يوجد اتصال",
            "البصمة" to (state.key ?: ""),
            "واي فاي" to if (state.isWifi) "نعم" else "لا",
            "بوابة أسيرة" to if (state.captivePortal) "نعم" else "لا",
            "موثّقة" to if (state.validated) "نعم" else "لا",
        )
    }

    private fun trackWifiNetworks() {
        if (connectivityManager == null) return
        val callback =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    synchronized(wifiNetworks) {
                        // Removing before adding moves an already-known network to the end of the
                        // set, so it counts as newest again.
                        wifiNetworks.remove(network)
                        wifiNetworks.add(network)
                    }
                    bump()
                }

                override fun onLost(network: Network) {
                    synchronized(wifiNetworks) { wifiNetworks.remove(network) }
                    bump()
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    capabilities: NetworkCapabilities,
                ) = bump()

                override fun onLinkPropertiesChanged(
                    network: Network,
                    linkProperties: LinkProperties,
                ) = bump()
            }
        val request =
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
        // Registration failures are ignored.
        runCatching { connectivityManager.registerNetworkCallback(request, callback) }
    }

    private fun bump() {
        revision.value = revision.value + 1
    }

    /**
     * Priority is the sign-in session's portal network, then the newest tracked Wi-Fi network,
     * then the system default. getNetworkCapabilities returns null for networks the system no
     * longer knows, which skips stale entries; if none is usable, activeNetwork may itself be
     * null.
     */
    private fun relevantNetwork(): Network? {
        val portal = CaptivePortalSignInSession.portalNetwork()
        if (portal != null && connectivityManager.getNetworkCapabilities(portal) != null) {
            return portal
        }
        synchronized(wifiNetworks) {
            wifiNetworks.reversed().forEach { network ->
                if (connectivityManager.getNetworkCapabilities(network) != null) return network
            }
        }
        return connectivityManager.activeNetwork
    }

    private fun snapshot(network: Network?): AndroidNetworkState {
        // No usable network gives a disconnected state with a null key, handle 0 and a null
        // gateway.
        if (network == null) {
            return AndroidNetworkState(
                key = null,
                connected = false,
                isWifi = false,
                captivePortal = false,
                validated = false,
            )
        }
        val caps = connectivityManager.getNetworkCapabilities(network)
        // The key prefers the identity from PortalNetworkIdentity and otherwise falls back to the
        // handle as a decimal string. Missing capabilities make the Wi-Fi, portal and validated
        // flags false.
        return AndroidNetworkState(
            key = PortalNetworkIdentity.of(appContext, network) ?: network.networkHandle.toString(),
            connected = true,
            isWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
            captivePortal = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) ==
                true,
            validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
            handle = network.networkHandle,
            // Address of the first default route that has a gateway.
            gateway = runCatching {
                connectivityManager.getLinkProperties(network)
                    ?.routes
                    ?.firstOrNull { it.isDefaultRoute && it.gateway != null }
                    ?.gateway
                    ?.hostAddress
            }.getOrNull(),
        )
    }
}
