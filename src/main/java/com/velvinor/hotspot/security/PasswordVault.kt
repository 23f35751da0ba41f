package com.velvinor.hotspot.security

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.CredentialManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Offers the signed-in phone and password to the device's password store (Google Password
 * Manager or whichever credential provider the user chose), through the platform Credential
 * Manager of Android 14+.
 *
 * It also keeps the last saved pair on this device, encrypted with an AES-GCM key that never
 * leaves the AndroidKeyStore, for signing in again with the fingerprint ([savedPhone],
 * [password]).
 *
 * Where that is missing (Android 13 and older, or no provider to take passwords), [save] reports
 * false and the caller falls back to committing the framework autofill session.
 */
object PasswordVault {

    /**
     * Shows the system's "save password?" sheet for [phone] and [password] and waits for the
     * answer. True only when a provider confirmed the save; false when the user dismissed it, no
     * provider can take it, the device is older than Android 14, or the request failed.
     *
     * [context] must be an Activity's context: the sheet is shown over it.
     */
    suspend fun save(context: Context, phone: String, password: String): Boolean {
        if (phone.isBlank() || password.isEmpty()) return false
        runCatching { keep(context, phone, password) }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false
        val manager = context.getSystemService(CredentialManager::class.java) ?: return false

        // The password credential as providers read it: the account id, the password and the
        // line the save sheet shows for the account.
        val credentialData = Bundle().apply {
            putString(KEY_ID, phone)
            putString(KEY_PASSWORD, password)
            putBundle(KEY_DISPLAY_INFO, Bundle().apply { putCharSequence(KEY_USER_ID, phone) })
        }
        val request = runCatching {
            // The password goes only in credentialData, which reaches the provider the user picks;
            // the candidate query every provider sees carries nothing secret.
            CreateCredentialRequest.Builder(TYPE_PASSWORD_CREDENTIAL, credentialData, Bundle())
                .setAlwaysSendAppInfoToProvider(true)
                .build()
        }.getOrNull() ?: return false

        return suspendCancellableCoroutine { continuation ->
            val cancel = CancellationSignal()
            // Leaving the screen cancels the coroutine, and with it the open sheet.
            continuation.invokeOnCancellation { cancel.cancel() }
            val receiver = object : OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> {
                override fun onResult(result: CreateCredentialResponse) {
                    if (continuation.isActive) continuation.resume(true)
                }

                override fun onError(error: CreateCredentialException) {
                    // Dismissed by the user, no provider for passwords, or interrupted: not saved.
                    if (continuation.isActive) continuation.resume(false)
                }
            }
            try {
                manager.createCredential(context, request, cancel, context.mainExecutor, receiver)
            } catch (e: Exception) {
                if (continuation.isActive) continuation.resume(false)
            }
        }
    }

    /** The phone of the pair kept for fingerprint sign-in, or null when none is kept. */
    fun savedPhone(context: Context): String? = prefs(context).getString(KEY_KEPT_PHONE, null)

    /** The kept password, decrypted; null when nothing is kept or the key to read it is gone. */
    fun password(context: Context): String? {
        val stored = prefs(context).getString(KEY_KEPT_PASSWORD, null) ?: return null
        return runCatching {
            val bytes = Base64.decode(stored, Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, keptKey(), GCMParameterSpec(128, bytes, 0, IV_BYTES))
            String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), StandardCharsets.UTF_8)
        }.getOrNull()
    }

    private fun keep(context: Context, phone: String, password: String) {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, keptKey()) }
        val encrypted = cipher.iv + cipher.doFinal(password.toByteArray(StandardCharsets.UTF_8))
        prefs(context).edit()
            .putString(KEY_KEPT_PHONE, phone)
            .putString(KEY_KEPT_PASSWORD, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("velvinor_vault", Context.MODE_PRIVATE)

    private fun keptKey(): SecretKey = keystoreAesKey(KEY_ALIAS)

    private const val KEY_ALIAS = "velvinor_vault_key"
    private const val KEY_KEPT_PHONE = "phone"
    private const val KEY_KEPT_PASSWORD = "password"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12

    // The keys that password credentials carry on the platform, as the providers read them.
    private const val TYPE_PASSWORD_CREDENTIAL = "android.credentials.TYPE_PASSWORD_CREDENTIAL"
    private const val KEY_ID = "androidx.credentials.BUNDLE_KEY_ID"
    private const val KEY_PASSWORD = "androidx.credentials.BUNDLE_KEY_PASSWORD"
    private const val KEY_DISPLAY_INFO = "androidx.credentials.BUNDLE_KEY_REQUEST_DISPLAY_INFO"
    private const val KEY_USER_ID = "androidx.credentials.BUNDLE_KEY_USER_ID"
}
