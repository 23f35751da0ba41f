package com.velvinor.hotspot.data.network

/** Kind of network failure, giving distinct offline / unreachable / timeout /
 *  server-error / auth-error copy instead of the generic Other fallback. */
enum class NetworkTrouble {
    Offline,
    Timeout,
    Unreachable,
    ServerError,
    AuthError,
    /**
     * Makes message() return the caller's fallback text.
     */
    Other,
}
