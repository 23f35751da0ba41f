package com.velvinor.hotspot.data.network

import com.velvinor.hotspot.diagnostics.FieldLog
import com.velvinor.hotspot.system.NetworkRouting
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns

/**
 * Resolves hostnames when the usual resolvers fail, and remembers answers found that way.
 *
 * Order of attempts:
 *
 * 1. [NetworkRouting]'s own lookup.
 * 2. The system resolver.
 * 3. A short-lived cache of earlier fallback answers.
 * 4. Public resolvers queried directly — [PlainDnsClient].
 */
internal class ResilientDns : Dns {

    private data class Entry(val addresses: List<InetAddress>, val expiresAtMillis: Long)

    private val cache = ConcurrentHashMap<String, Entry>()

    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        NetworkRouting.lookup(hostname)?.takeIf { it.isNotEmpty() }?.let { return it }

        runCatching { Dns.SYSTEM.lookup(hostname) }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it }

        cache[hostname]?.let { entry ->
            if (entry.expiresAtMillis > System.currentTimeMillis()) return entry.addresses
            cache.remove(hostname)
        }

        for (resolver in RESOLVERS) {
            val addresses = PlainDnsClient.resolve(resolver, hostname)
            if (addresses.isNotEmpty()) {
                FieldLog.warn(
                    "API",
                    "المزوّد لم يترجم اسم الخادم؛ تُرجم من مترجم عام",
                    "" to hostname,
                    "" to resolver,
                )
                cache[hostname] = Entry(addresses, System.currentTimeMillis() + CACHE_MILLIS)
                return addresses
            }
        }

        throw UnknownHostException(hostname)
    }

    private companion object {
        val RESOLVERS = listOf("1.1.1.1", "8.8.8.8", "9.9.9.9")

        /** How long a fallback answer is served from the cache. */
        const val CACHE_MILLIS = 10 * 60 * 1_000L
    }
}
