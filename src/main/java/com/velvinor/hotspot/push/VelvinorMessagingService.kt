package com.velvinor.hotspot.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.velvinor.hotspot.di.AppContainer
import com.velvinor.hotspot.monitor.AnnouncedAlerts
import com.velvinor.hotspot.monitor.BellNotifier
import kotlinx.coroutines.runBlocking

/**
 * Receives feed pushes and turns them into local notifications.
 *
 * Each feed id is checked against [AnnouncedAlerts] first, so an id this
 * install has already shown posts nothing.
 */
class VelvinorMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Token refresh: cache it and clear the sent marker so it is sent again.
        Push.store(applicationContext, token)
        Push.markSent(applicationContext, "")
        // Signed in: the server learns the new token now (Firebase calls this off the main thread).
        val auth = AppContainer(applicationContext).authRepository
        val account = auth.cachedSession()?.user?.id ?: return
        runBlocking { runCatching { Push.register(applicationContext, account, auth::registerPushToken) } }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Only feed-type messages produce a notification. Everything else is dropped.
        if (data["type"] != "feed") return
        val feedId = data["feed_id"] ?: return
        val ctx = applicationContext
        // Skip an id this install already announced, so a redelivered push shows once.
        if (AnnouncedAlerts.unannounced(ctx, listOf(feedId)).isEmpty()) return
        // Copy the non-blank payload fields into the notification extras.
        val extras = buildMap {
            data["payload_type"]?.takeIf { it.isNotBlank() }?.let { put("type", it) }
            data["request_id"]?.takeIf { it.isNotBlank() }?.let { put("request_id", it) }
            data["version_code"]?.takeIf { it.isNotBlank() }?.let { put("version_code", it) }
        }
        BellNotifier.notify(ctx, data["title"].orEmpty(), data["body"].orEmpty(), extras)
        // The id is remembered only after notify returns, so a throwing notify leaves it
        // unannounced.
        AnnouncedAlerts.remember(ctx, listOf(feedId))
    }
}
