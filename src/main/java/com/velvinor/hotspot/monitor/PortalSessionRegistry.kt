/*
 * Holds one portal session in memory and mirrors each change into a PortalSessionStore that is
 * created on first use, so disk is read only when memory is empty. replace and update behave the
 * same: they drop connectivity-check URLs, set memory, then save. Storage errors are swallowed by
 * runCatching, so the in-memory value changes even when persisting fails.
 */
package com.velvinor.hotspot.monitor

import android.content.Context

object PortalSessionRegistry {
    @Volatile
    private var session: PortalSession? = null

    @Volatile
    private var store: PortalSessionStore? = null

    /**
     * Double-checked locking on the volatile field builds the store once. The first caller's
     * application context is kept, and later contexts are ignored.
     */
    private fun store(context: Context): PortalSessionStore =
        store ?: synchronized(this) {
            store ?: PortalSessionStore(context.applicationContext).also { store = it }
        }

    fun replace(context: Context, newSession: PortalSession) {
        // A connectivity-check URL is never kept as a portal session, so it
        // cannot overwrite an earlier capture.
        if (isConnectivityCheckUrl(newSession.statusUrl)) return
        session = newSession
        runCatching { store(context).save(newSession) }
    }

    fun current(context: Context): PortalSession? {
        // A session already in memory is returned without touching storage.
        session?.let { return it }
        val loaded = runCatching { store(context).load() }.getOrNull() ?: return null
        // Discards a connectivity-check URL that is already persisted.
        if (isConnectivityCheckUrl(loaded.statusUrl)) {
            runCatching { store(context).clear() }
            return null
        }
        session = loaded
        return loaded
    }

    fun update(context: Context, newSession: PortalSession) {
        if (isConnectivityCheckUrl(newSession.statusUrl)) return
        session = newSession
        runCatching { store(context).save(newSession) }
    }

    fun attachCard(hotspotCardId: String) {
        // Only a session already in memory gets the card id. Storage is reached through store?
        // without a context, so nothing is persisted unless an earlier call created the store.
        val current = session ?: return
        val updated = current.copy(hotspotCardId = hotspotCardId)
        session = updated
        runCatching { store?.save(updated) }
    }

    fun clear(context: Context) {
        session = null
        runCatching { store(context).clear() }
    }
}
