/*
 * Sorts a failure into a NetworkTrouble kind, turns that kind into user-facing copy, and decides
 * whether a retry is allowed. classify checks the exception type first, then the message text, and
 * asks offline() only for connection-level failures to tell Offline from Unreachable; message()
 * and safeToRetry() take its result.
 */
package com.velvinor.hotspot.data.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

object NetworkTroubleReader {

    fun offline(context: Context): Boolean {
        // Without a ConnectivityManager it reports online, so classify yields Unreachable rather
        // than Offline.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return true
        val capabilities = cm.getNetworkCapabilities(network) ?: return true
        return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun classify(context: Context, error: Throwable): NetworkTrouble {
        if (error is SocketTimeoutException) return NetworkTrouble.Timeout
        // Example: an UnknownHostException with no active network gives Offline; with a network
        // that has internet capability it gives Unreachable.
        if (error is UnknownHostException || error is ConnectException || error is SSLException) {
            return if (offline(context)) NetworkTrouble.Offline else NetworkTrouble.Unreachable
        }
        val message = error.message.orEmpty()
        // Status codes are matched as plain substrings, so any message containing "401" counts;
        // the second phrase is the AuthError copy from message(), so that text classifies as
        // AuthError again.
        if (message.contains("401") || message.contains("انتهت الجلسة")) return NetworkTrouble.AuthError
        if (message.contains("500") || message.contains("502") || message.contains("503") || message.contains("504")) {
            return NetworkTrouble.ServerError
        }
        // Runs after the message checks, so an IOException whose message contains "503" is
        // ServerError.
        if (error is IOException) {
            return if (offline(context)) NetworkTrouble.Offline else NetworkTrouble.Unreachable
        }
        return NetworkTrouble.Other
    }

    fun message(trouble: NetworkTrouble, fallback: String): String = when (trouble) {
        NetworkTrouble.Offline -> "لا يوجد اتصال بالإنترنت"
        NetworkTrouble.Timeout -> "الاتصال بطيء — تعذر إكمال الطلب حالياً. حاول مرة أخرى."
        NetworkTrouble.Unreachable -> "تعذر الوصول للخادم. قد تكون الشبكة تحتاج تسجيل دخول."
        NetworkTrouble.ServerError -> "الخدمة غير متاحة مؤقتاً. حاول بعد قليل."
        NetworkTrouble.AuthError -> "انتهت الجلسة. سجّل الدخول مرة أخرى."
        NetworkTrouble.Other -> fallback
    }

    /** Retry only idempotent requests that timed out or could not reach the server. */
    fun safeToRetry(trouble: NetworkTrouble, idempotent: Boolean): Boolean =
        idempotent &&
            (trouble == NetworkTrouble.Timeout || trouble == NetworkTrouble.Unreachable)
}
