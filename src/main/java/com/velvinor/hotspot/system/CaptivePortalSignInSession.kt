package com.velvinor.hotspot.system

import android.content.Intent
import android.net.CaptivePortal
import android.net.ConnectivityManager
import android.net.Network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Hands the active portal network to the sign-in Activity.
 *
 * ConnectivityManager.ACTION_CAPTIVE_PORTAL_SIGN_IN carries the CaptivePortal capability object,
 * which is kept in process until the portal is dismissed.
 */
object CaptivePortalSignInSession {
    // The portal URL delivered by the intent extra, if present and not blank.
    @Volatile private var portalUrl: String? = null
    // The network the portal was detected on.
    @Volatile private var network: Network? = null
    // Kept to report dismissal to the framework.
    @Volatile private var captivePortal: CaptivePortal? = null
    /**
     * Highest openRequestCount value already consumed.
     */
    @Volatile private var handledOpenRequests: Long = 0L

    // Bumped on every captured or adopted portal so observers re-read portalStartUrl().
    private val revision = MutableStateFlow(0L)
    val changes: StateFlow<Long> = revision.asStateFlow()

    // Monotonic open-request ID: every captured or adopted portal advances it, and each value is
    // consumed at most once via consumeOpenRequest().
    private val openRequestCount = MutableStateFlow(0L)
    val openRequests: StateFlow<Long> = openRequestCount.asStateFlow()

    fun capture(intent: Intent?) {
        if (intent == null) return
        if (intent.action != ConnectivityManager.ACTION_CAPTIVE_PORTAL_SIGN_IN) return
        // Missing extras store null, so each capture replaces all three fields.
        captivePortal = intent.getParcelableExtra<CaptivePortal>(ConnectivityManager.EXTRA_CAPTIVE_PORTAL)
        network = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK)
        @Suppress("DEPRECATION")
        portalUrl = intent.getStringExtra(ConnectivityManager.EXTRA_CAPTIVE_PORTAL_URL)?.ifBlank { null }
        // Both counters advance even when the extras were absent.
        revision.value = revision.value + 1L
        openRequestCount.value = openRequestCount.value + 1L
        // A portal was just detected: warm up routing for it.
        NetworkRouting.prewarm()
    }

    /** True only for the newest request value not yet consumed. */
    fun consumeOpenRequest(): Boolean {
        // With count 3 and handled 2, this returns true and handled becomes 3. Later calls return
        // false until the next capture. Two captures before one call give only one true.
        val current = openRequestCount.value
        if (current <= handledOpenRequests) return false
        handledOpenRequests = current
        return true
    }

    /** Adopt an already-detected portal network without a system sign-in intent. */
    fun adoptNetwork(portalNetwork: Network?) {
        if (portalNetwork == null) return
        // The adopted network has no CaptivePortal, so reportDismissed returns early and keeps
        // this state.
        captivePortal = null
        network = portalNetwork
        portalUrl = null
        revision.value = revision.value + 1L
        openRequestCount.value = openRequestCount.value + 1L
        NetworkRouting.prewarm()
    }

    /** Drop the captured portal once its network is neither the default nor still present. */
    fun onDefaultNetworkChanged(defaultNetwork: Network?) {
        val portal = network ?: return
        // The portal is kept while it is still the default network or still exists.
        if (defaultNetwork != portal && !NetworkRouting.exists(portal)) clearCapturedPortal()
    }

    fun hasPortalNetwork(): Boolean = network != null

    fun portalNetwork(): Network? = network

    // What the sign-in WebView should start on. Prefer the known portal URL; if only the portal
    // network is known, start on the HTTP probe page.
    fun portalStartUrl(): String? {
        // An adopted network has no URL, so it always starts on the probe page.
        return portalUrl ?: if (network != null) FALLBACK_PORTAL_PROBE_URL else null
    }

    /** Bind the whole process to the captured portal network, or to the current Wi-Fi if none. */
    fun bindProcessToPortalNetwork(connectivityManager: ConnectivityManager): Boolean {
        // Returns false when no portal network was captured and no Wi-Fi is current.
        val target = network ?: NetworkRouting.currentWifi() ?: return false
        return connectivityManager.bindProcessToNetwork(target)
    }

    fun clearProcessNetwork(connectivityManager: ConnectivityManager) {
        // Passing null removes the binding for the whole process.
        connectivityManager.bindProcessToNetwork(null)
    }

    /** Report the portal as dismissed to the framework. The captured state is cleared first, so
     * this runs at most once per capture. */
    fun reportDismissed() {
        val portal = captivePortal ?: return
        clearCapturedPortal()
        // State is already cleared, so a failed report is not retried.
        runCatching { portal.reportCaptivePortalDismissed() }
    }

    private fun clearCapturedPortal() {
        captivePortal = null
        network = null
        portalUrl = null
    }

    /**
     * Plain HTTP, so a portal on the path can intercept and redirect the request.
     */
    private const val FALLBACK_PORTAL_PROBE_URL = "http://connectivitycheck.gstatic.com/generate_204"
}
