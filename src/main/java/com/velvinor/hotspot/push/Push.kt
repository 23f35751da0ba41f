package com.velvinor.hotspot.push

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Firebase wiring, done at run time from the bundled google-services.json.
 *
 * When the config is missing, malformed or has no entry for this package,
 * [enabled] is false and nothing here runs.
 */
object Push {
    /** Topic every install subscribes to once Firebase is up. */
    const val TOPIC_ALL = "all"

    private const val PREFS = "velvinor_push"
    private const val KEY_TOKEN = "token"
    private const val KEY_SENT = "sent_for"

    /**
     * Null until the first init. Volatile so a result cached on one thread is seen by others.
     */
    @Volatile
    private var ready: Boolean? = null

    /** Boots Firebase from the bundled config. Idempotent. */
    fun init(context: Context): Boolean {
        // Both outcomes are cached, so a failed boot is not retried for the life of the process.
        ready?.let { return it }
        val ok = runCatching {
            // Firebase already has an app, so the bundled config is not read.
            if (FirebaseApp.getApps(context).isNotEmpty()) return@runCatching true
            // Any failure reading or parsing the config means push is unavailable.
            val root = JSONObject(
                context.assets.open("google-services.json")
                    .bufferedReader()
                    .use { it.readText() },
            )
            val projectInfo = root.getJSONObject("project_info")
            // Pick our client entry by package name; the last match wins.
            var appId: String? = null
            var apiKey: String? = null
            val clients = root.getJSONArray("client")
            for (i in 0 until clients.length()) {
                val client = clients.getJSONObject(i)
                val clientInfo = client.getJSONObject("client_info")
                val pkg = clientInfo.getJSONObject("android_client_info")
                    .getString("package_name")
                if (pkg == context.packageName) {
                    appId = clientInfo.getString("mobilesdk_app_id")
                    // Only the first api_key entry is used. An empty array throws, which fails the
                    // whole init.
                    apiKey = client.getJSONArray("api_key")
                        .getJSONObject(0)
                        .getString("current_key")
                }
            }
            // No client entry matched this package, so push stays off.
            if (appId == null || apiKey == null) {
                return@runCatching false
            }
            val options = FirebaseOptions.Builder()
                .setApplicationId(appId)
                .setApiKey(apiKey)
                .setProjectId(projectInfo.getString("project_id"))
                .setGcmSenderId(projectInfo.getString("project_number"))
                .build()
            FirebaseApp.initializeApp(context, options)
            true
        }.getOrDefault(false)
        ready = ok
        // The topic subscription is best effort and its failure does not change the result.
        if (ok) {
            runCatching { FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_ALL) }
        }
        return ok
    }

    fun enabled(context: Context): Boolean = init(context)

    /** The device's FCM token, or null when push is unavailable on this install. */
    suspend fun token(context: Context): String? {
        if (!init(context)) return null
        // A cached token is returned without asking Firebase. onNewToken keeps the cache current.
        stored(context)?.let { return it }
        return suspendCancellableCoroutine { cont ->
            runCatching {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    val t = if (task.isSuccessful) task.result else null
                    if (t != null) store(context, t)
                    // The listener may fire after the caller was cancelled, so it resumes only an
                    // active continuation.
                    if (cont.isActive) cont.resume(t)
                }
            }.onFailure {
                // If getting the instance or the token throws, resume with null so the caller
                // never hangs.
                if (cont.isActive) cont.resume(null)
            }
        }
    }

    fun store(context: Context, token: String) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply()
    }

    private fun stored(context: Context): String? =
        prefs(context).getString(KEY_TOKEN, null)

    /** Sync dedup: whether the token was last sent for [key]. */
    fun alreadySent(context: Context, key: String): Boolean =
        prefs(context).getString(KEY_SENT, null) == key

    /**
     * Records the key the token was last sent for. alreadySent compares against this one value.
     */
    fun markSent(context: Context, key: String) {
        prefs(context).edit().putString(KEY_SENT, key).apply()
    }

    /**
     * Sends the token through [send] unless it was last sent for [account]; nothing while push is
     * off (there is no token).
     */
    suspend fun register(context: Context, account: String, send: suspend (String) -> Unit) {
        val token = token(context) ?: return
        if (alreadySent(context, "$account:$token")) return
        send(token)
        markSent(context, "$account:$token")
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
