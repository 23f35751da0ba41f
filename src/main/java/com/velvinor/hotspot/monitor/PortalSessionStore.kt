/*
 * Persists a single PortalSession as encrypted JSON under one key in private shared preferences.
 * save serializes it with Gson, encrypts it with an AES-GCM key held in the Android Keystore, and
 * stores Base64 of the IV followed by the ciphertext. load reverses these steps. Any stored value
 * that cannot be decoded, decrypted or parsed, or that is blank or expired, is removed, so later
 * loads return null.
 */
package com.velvinor.hotspot.monitor

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.gson.GsonBuilder
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class PortalSessionStore(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences(
            "portal_monitor_session",
            Context.MODE_PRIVATE,
        )
    /**
     * Disabling HTML escaping keeps characters such as & and = in URLs literal in the JSON instead
     * of writing them as unicode escapes.
     */
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    fun save(session: PortalSession) {
        // No IV is passed here. The keystore key requires randomized encryption, so the cipher
        // creates a fresh IV on each save, and that IV is read back through cipher.iv.
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, secretKey())
        }
        val encrypted = cipher.doFinal(
            gson.toJson(session).toByteArray(StandardCharsets.UTF_8),
        )
        // The stored layout is 12 IV bytes, then the ciphertext with its 16-byte GCM tag appended.
        // apply() writes asynchronously.
        preferences.edit()
            .putString(
                KEY_SESSION,
                Base64.encodeToString(
                    cipher.iv + encrypted,
                    Base64.NO_WRAP,
                ),
            )
            .apply()
    }

    fun load(): PortalSession? {
        val stored = preferences.getString(KEY_SESSION, null) ?: return null
        val loaded = try {
            val encrypted = Base64.decode(stored, Base64.NO_WRAP)
            // The payload must be longer than the IV. A 12-byte value would leave nothing to
            // decrypt, so it is cleared.
            if (encrypted.size <= IV_SIZE_BYTES) return clearAndReturnNull()
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(
                    Cipher.DECRYPT_MODE,
                    secretKey(),
                    GCMParameterSpec(TAG_SIZE_BITS, encrypted.copyOfRange(0, IV_SIZE_BYTES)),
                )
            }
            // doFinal checks the GCM tag. Altered data, or data written under a key that was since
            // regenerated, throws here and reaches the catch below.
            val decrypted = cipher.doFinal(encrypted.copyOfRange(IV_SIZE_BYTES, encrypted.size))
            gson.fromJson(String(decrypted, StandardCharsets.UTF_8), PortalSession::class.java)
        } catch (e: Exception) {
            // The broad catch covers bad Base64, keystore errors, tag failures and malformed JSON.
            // Each of these clears the entry.
            return clearAndReturnNull()
        }
        // Gson returns null for a JSON null literal, so null is checked alongside a blank URL and
        // expiry.
        return if (
            loaded == null ||
            loaded.statusUrl.isBlank() ||
            loaded.isExpired()
        ) {
            clearAndReturnNull()
        } else {
            loaded.normalized()
        }
    }

    fun clear() {
        preferences.edit().remove(KEY_SESSION).apply()
    }

    private fun clearAndReturnNull(): PortalSession? {
        clear()
        return null
    }

    /**
     * Loading with null only initializes the keystore. An existing entry under the alias is
     * reused. Otherwise a new AES key is generated, and data encrypted under any earlier key then
     * fails to decrypt and is cleared by load.
     */
    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let {
            return it.secretKey
        }

        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            .apply {
                init(
                    KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .build(),
                )
            }
            .generateKey()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "velvinor_portal_monitor_key"
        const val KEY_SESSION = "session"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * 12 bytes is the GCM nonce size that save's layout and load's split both rely on. The tag
         * is 128 bits.
         */
        const val IV_SIZE_BYTES = 12
        const val TAG_SIZE_BITS = 128
    }
}
