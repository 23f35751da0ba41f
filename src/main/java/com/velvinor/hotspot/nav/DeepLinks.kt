package com.velvinor.hotspot.nav

import android.content.Context
import android.content.Intent
import com.velvinor.hotspot.MainActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Routes a tapped push into the right screen. A push carries a destination
 * plus an optional object id.
 *
 * [capture] parks the destination in a [StateFlow] that the UI can observe
 * through [pending] and claim with [take].
 */
object DeepLinks {
    const val TARGET_WALLET = "wallet"
    const val TARGET_ADMIN_TOPUPS = "admin_topups"
    const val TARGET_ADMIN_TOPUP = "admin_topup"
    const val TARGET_ADMIN_NETWORKS = "admin_networks"
    const val TARGET_ADMIN_LIVE = "admin_live"
    const val TARGET_ADMIN_LOGS = "admin_logs"

    const val EXTRA_TARGET = "target"
    const val EXTRA_ID = "id"

    /** Custom action that marks an intent as carrying a push destination. */
    const val ACTION_OPEN = "com.velvinor.hotspot.OPEN_DESTINATION"

    /** A push destination: the target screen and an optional object id. */
    data class Destination(val target: String, val id: String?)

    private val pendingDestination = MutableStateFlow<Destination?>(null)

    /** The destination a push brought us to, until it is claimed. */
    val pending: StateFlow<Destination?> = pendingDestination

    /** Parks the push destination carried by [intent], if it has one. */
    fun capture(intent: Intent?) {
        // Intents without the custom action, such as a plain launcher start, leave any parked
        // destination untouched.
        if (intent?.action != ACTION_OPEN) return
        // An intent with no target is dropped, so an id is never parked on its own.
        val target = intent.getStringExtra(EXTRA_TARGET) ?: return
        // A newer push overwrites one not yet claimed, so only the latest destination is kept.
        pendingDestination.value = Destination(target, intent.getStringExtra(EXTRA_ID))
    }

    /** Claims and clears the parked destination. */
    fun take(): Destination? =
        pendingDestination.value.also { pendingDestination.value = null }

    /**
     * Builds an intent that [capture] accepts. NEW_TASK allows starting from a non-activity
     * context. CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking
     * another.
     */
    fun intent(context: Context, target: String, id: String?): Intent =
        Intent(context, MainActivity::class.java)
            .setAction(ACTION_OPEN)
            .putExtra(EXTRA_TARGET, target)
            .putExtra(EXTRA_ID, id)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
}
