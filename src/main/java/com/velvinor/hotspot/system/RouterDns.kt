/*
 * A resolver for OkHttp that keeps the system answer when it already holds a private IPv4 address
 * and otherwise asks the Wi-Fi network's DNS servers or default gateways directly with a
 * hand-built UDP A query. Both lookup and needsRouterLookup make the same decision. localLookup
 * checks a per-host cache, then queryRouter tries each candidate server through ask, and
 * parseAnswers extracts the A records. init must run first, because without a context queryRouter
 * returns nothing and lookup falls back to the system answers.
 */
package com.velvinor.hotspot.system

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns

/**
 * محلِّل DNS يسأل راوتر شبكة الواي فاي الحالية عن الأسماء التي لا يحلّها
 * DNS النظام إلى عناوين خاصة. الإجابات تُحفظ دقيقة واحدة.
 */
object RouterDns : Dns {

    /**
     * An entry stored at time t is reused while now minus t is below this value, so it is still
     * served at t+59999 and the router is asked again at t+60000.
     */
    private const val TTL_MS = 60_000L

    /**
     * The key is the lowercased hostname and the value is the storage time paired with the private
     * router answers. Empty lists are cached too, so a host the router cannot resolve is not asked
     * about again for a minute.
     */
    private val cache = ConcurrentHashMap<String, Pair<Long, List<InetAddress>>>()

    /**
     * Volatile so that a context set by init on one thread is visible to lookups running on other
     * threads.
     */
    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        // Keeping the application context prevents this singleton from holding a shorter-lived
        // context.
        appContext = context.applicationContext
    }

    /**
     * هل يحتاج [hostname] إلى استعلام الراوتر: ليس عنواناً حرفياً، ولا يحلّه
     * DNS النظام إلى عنوان خاص، ويحلّه الراوتر إلى عنوان خاص.
     */
    fun needsRouterLookup(hostname: String): Boolean {
        if (isIpLiteral(hostname)) return false
        val systemAnswers = runCatching { Dns.SYSTEM.lookup(hostname) }.getOrNull().orEmpty()
        if (systemAnswers.any { it.isPrivate() }) return false // النظام يحلّه محلياً مسبقاً
        // This call queries the router and fills the cache, so a lookup for the same host within
        // the TTL reuses the result.
        return localLookup(hostname).isNotEmpty()
    }

    /** تفريغ الذاكرة المؤقتة. */
    fun forget() = cache.clear()

    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        // العناوين الحرفية تُرجع كما هي.
        if (isIpLiteral(hostname)) return listOf(InetAddress.getByName(hostname))

        val systemAnswers = runCatching { Dns.SYSTEM.lookup(hostname) }.getOrNull().orEmpty()
        // إن أعاد DNS النظام عنواناً خاصاً فلا حاجة لسؤال الراوتر.
        val is_local = systemAnswers.any { it.isPrivate() }
        // The whole system list is returned, including any public addresses that came with the
        // private ones.
        if (is_local) return systemAnswers

        val routered = localLookup(hostname)
        if (routered.isNotEmpty()) return routered
        // UnknownHostException is thrown only when both the router and the system returned
        // nothing. A system answer with only public addresses is returned as it is.
        if (systemAnswers.isEmpty()) throw java.net.UnknownHostException(hostname)
        return systemAnswers
    }

    fun localLookup(hostname: String): List<InetAddress> {
        val key = hostname.lowercase()
        // Expired entries are not removed here; they are overwritten at the store below.
        cache[key]?.let { (at, answers) ->
            if (System.currentTimeMillis() - at < TTL_MS) return answers
        }
        // لا تُقبل من الراوتر إلا العناوين الخاصة.
        val privateOnly = runCatching { queryRouter(key) }
            .getOrNull().orEmpty()
            .filter { it.isPrivate() }
        cache[key] = System.currentTimeMillis() to privateOnly
        return privateOnly
    }

    private fun isIpLiteral(host: String): Boolean = Regex("").matches(host)

    private fun InetAddress.isPrivate(): Boolean =
        this is Inet4Address && (isSiteLocalAddress || isLinkLocalAddress ||
            (address[0] == 100.toByte() && address[1].toInt().and(0xC0) == 0x40))

    // الراوتر يُسأل عبر شبكة الواي فاي تحديداً لا عبر الشبكة الافتراضية.
    private fun wifiNetwork(cm: ConnectivityManager): Network? =
        cm.allNetworks.firstOrNull { net ->
            val caps = cm.getNetworkCapabilities(net) ?: return@firstOrNull false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }

    private fun queryRouter(hostname: String): List<InetAddress> {
        val cm = (appContext ?: return emptyList())
            .getSystemService(ConnectivityManager::class.java) ?: return emptyList()
        val net = wifiNetwork(cm) ?: return emptyList()
        val props = cm.getLinkProperties(net) ?: return emptyList()
        // المرشّحون: خوادم DNS المعلنة ثم بوابات المسار الافتراضي.
        val candidates = (props.dnsServers.filterIsInstance<Inet4Address>()) +
            props.routes.filter { it.isDefaultRoute }.mapNotNull { it.gateway as? Inet4Address }
        // distinct stops a router that is both the DNS server and the gateway from being asked
        // twice. Any failure or empty reply moves on to the next candidate.
        for (server in candidates.distinct()) {
            val answers = runCatching { ask(net, server, hostname) }.getOrNull()
            if (!answers.isNullOrEmpty()) return answers
        }
        return emptyList()
    }

    /** استعلام A-record خام عبر [network] إلى [server]:53 بمهلة صارمة. */
    private fun ask(network: Network, server: InetAddress, hostname: String): List<InetAddress> {
        // The low 16 bits of nanoTime serve as the transaction id, and parseAnswers uses it to
        // drop replies that do not match.
        val queryId = (System.nanoTime() and 0xFFFF).toInt()
        val packet = buildQuery(queryId, hostname)
        DatagramSocket().use { socket ->
            // ربط المقبس بشبكة الواي فاي.
            network.bindSocket(socket)
            // A reply that does not arrive within 1.5 seconds makes receive throw, and queryRouter
            // catches this.
            socket.soTimeout = 1_500
            socket.send(DatagramPacket(packet, packet.size, server, 53))
            val buffer = ByteArray(1_500)
            val reply = DatagramPacket(buffer, buffer.size)
            socket.receive(reply)
            return parseAnswers(buffer, reply.length, queryId)
        }
    }

    private fun buildQuery(id: Int, hostname: String): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(id shr 8); out.write(id and 0xFF)
        out.write(0x01); out.write(0x00) // استعلام عادي مع RD
        out.write(0x00); out.write(0x01) // QDCOUNT=1
        repeat(6) { out.write(0) }       // AN/NS/AR=0
        for (label in hostname.trimEnd(*charArrayOf()).split(*charArrayOf())) {
            val bytes = label.toByteArray(Charsets.US_ASCII)
            // Each label is written as a one-byte length followed by its ASCII bytes.
            out.write(bytes.size); out.write(bytes)
        }
        out.write(0)                     // نهاية الاسم
        out.write(0x00); out.write(0x01) // QTYPE A
        out.write(0x00); out.write(0x01) // QCLASS IN
        return out.toByteArray()
    }

    private fun parseAnswers(buffer: ByteArray, length: Int, queryId: Int): List<InetAddress> {
        // Twelve bytes is the fixed DNS header size.
        if (length < 12) return emptyList()
        fun u16(at: Int): Int = ((buffer[at].toInt() and 0xFF) shl 8) or
            (buffer[at + 1].toInt() and 0xFF)
        if (u16(0) != queryId) return emptyList()
        val questions = u16(4)
        val answers = u16(6)
        var pos = 12
        // Each question is a name followed by four bytes for QTYPE and QCLASS.
        repeat(questions) {
            pos = skipName(pos, length, buffer)
            pos += 4
        }
        val result = mutableListOf<InetAddress>()
        repeat(answers) {
            if (pos >= length) return result
            pos = skipName(pos, length, buffer)
            // A record's fixed part is ten bytes: type, class, TTL and data length, with the data
            // length at offset 8.
            if (pos + 10 > length) return result
            val type = u16(pos)
            val rdLength = u16(pos + 8)
            pos += 10
            // Only A records with 4-byte data are kept. Other record types are skipped by their
            // data length.
            if (type == 1 && rdLength == 4 && pos + 4 <= length) {
                result += InetAddress.getByAddress(buffer.copyOfRange(pos, pos + 4))
            }
            pos += rdLength
        }
        return result
    }

    /** يقفز اسماً مضغوطاً (ملصقات + مؤشرات ضغط) بلا فك حقيقي. */
    private fun skipName(start: Int, length: Int, buffer: ByteArray): Int {
        var pos = start
        while (pos < length) {
            val len = buffer[pos].toInt() and 0xFF
            if (len == 0) return pos + 1
            // A length byte with both top bits set is a two-byte compression pointer that ends the
            // name without being followed. For example, 0xC0 0x0C returns pos+2.
            if (len and 0xC0 == 0xC0) return pos + 2
            pos += len + 1
        }
        // Running past the data returns pos at or beyond length, and parseAnswers checks for this
        // before reading further.
        return pos
    }
}
