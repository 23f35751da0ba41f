package com.velvinor.hotspot.system

import android.net.ConnectivityManager
import android.net.Network
import com.velvinor.hotspot.diagnostics.FieldLog
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * يتحقق من فتح الإنترنت الحقيقي بطلب generate_204 صريح عبر شبكة الواي فاي.
 */
object PortalInternetProbe {

    // تُجرَّب كلها بالتوازي ويكفي ردّ واحد بـ 204. ويضع الإعداد velvinor.api.base فحص خادمه مكانها.
    private val probeUrls get() = System.getProperty("velvinor.api.base")
        ?.let { listOf(it.substringBefore("/api/v1").trimEnd('/') + "/generate_204") } ?: listOf(
        "http://connectivitycheck.gstatic.com/generate_204",
        "http://connect.rom.miui.com/generate_204",
        "http://www.google.com/generate_204",
        "http://clients3.google.com/generate_204",
    )

    /**
     * يُرجع true حين استجابت أي من الجهات بـ HTTP 204 عبر [network]
     * (أو عبر الشبكة الافتراضية إن كانت null)، بمهلة 2.5ث لكل طلب.
     */
    suspend fun internetOpen(network: Network?): Boolean = coroutineScope {
        probeUrls.map { url ->
            async(Dispatchers.IO) { probeOnce(network, url) }
        }.awaitAll().any { it }
    }

    private fun probeOnce(network: Network?, address: String): Boolean =
        runCatching {
            val url = URL(address)
            val connection = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
            try {
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.connectTimeout = 2_500
                connection.readTimeout = 2_500
                connection.requestMethod = "GET"
                // البوابة تعترض generate_204 وتعيد توجيهه؛ 204 = إنترنت حر.
                connection.responseCode == 204
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(false)

    /**
     * يُبلغ أندرويد بأن الشبكة تملك إنترنت، ثم يُغلق جلسة البوابة
     * ويحرّر ربط العملية بالشبكة.
     */
    fun announceInternetOpen(connectivityManager: ConnectivityManager?, network: Network?) {
        // الشبكة المُعلَنة: الممرَّرة، ثم شبكة البوابة، ثم الواي فاي الحالي.
        val target = network
            ?: CaptivePortalSignInSession.portalNetwork()
            ?: NetworkRouting.currentWifi()
        if (connectivityManager != null && target != null) {
            runCatching { connectivityManager.reportNetworkConnectivity(target, true) }
        }
        CaptivePortalSignInSession.reportDismissed()
        connectivityManager?.let(CaptivePortalSignInSession::clearProcessNetwork)
        FieldLog.info("NET", "الإنترنت مفتوح على الواي فاي — أُبلغ أندرويد بإعادة الفحص")
    }
}
