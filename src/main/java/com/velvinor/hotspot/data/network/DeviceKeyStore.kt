package com.velvinor.hotspot.data.network

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Device-bound EC P-256 signing key kept in the Android Keystore.
 *
 * * The key is generated StrongBox-backed when possible, with a fallback to
 *   the regular AndroidKeyStore if that fails.
 * * [publicKeyBase64] — the SubjectPublicKeyInfo (X.509) bytes of the public
 *   key, base64.
 * * [keyId] — SHA-256 of those bytes, first 32 hex chars.
 * * [proof] — signs `"<challenge>|<action>"` (SHA256withECDSA) and returns
 *   `"<keyId>.<challenge>.<signature>"` with the signature in base64url.
 */
object DeviceKeyStore {

    /**
     * Alias of the single device key, created once and reused by every call below.
     */
    private const val ALIAS = "velvinor_device_key_v1"
    /**
     * Makes the check-then-generate in ensure() atomic, so concurrent callers cannot both generate
     * a key under the alias.
     */
    private val lock = Any()

    /**
     * AndroidKeyStore must be loaded with a null parameter before it can be queried.
     */
    private fun keyStore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun generateSpec(strongBox: Boolean): KeyGenParameterSpec {
        val builder = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
        if (strongBox) builder.setIsStrongBoxBacked(true)
        return builder.build()
    }

    private fun generate() {
        // Try StrongBox first (hardware); fall back to the regular
        // AndroidKeyStore for devices without it.
        val sbGen = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore"
        )
        try {
            sbGen.initialize(generateSpec(strongBox = true))
            sbGen.generateKeyPair()
            return
        } catch (_: Exception) {
            // StrongBox unavailable — fall through to regular AndroidKeyStore.
        }
        // A separate generator instance, so nothing from the failed StrongBox attempt carries
        // over.
        val gen = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore"
        )
        gen.initialize(generateSpec(strongBox = false))
        gen.generateKeyPair()
    }

    private fun ensure(): KeyStore = synchronized(lock) {
        val ks = keyStore()
        // Every public method passes through here, so the first call on a device creates the key.
        if (!ks.containsAlias(ALIAS)) generate()
        ks
    }

    /** Raw SubjectPublicKeyInfo (X.509) bytes, base64-encoded. */
    fun publicKeyBase64(): String? = runCatching {
        val ks = ensure()
        val cert = ks.getCertificate(ALIAS)
        // For an EC key this is the X.509 SubjectPublicKeyInfo encoding, the same bytes keyId()
        // hashes.
        val spki = cert.publicKey.encoded
        Base64.encodeToString(spki, Base64.NO_WRAP)
    }.getOrNull()

    /** SHA-256 of the public key's SPKI bytes, first 32 hex chars. */
    fun keyId(): String? = runCatching {
        val ks = ensure()
        val cert = ks.getCertificate(ALIAS)
        val spki = cert.publicKey.encoded
        val digest = MessageDigest.getInstance("SHA-256").digest(spki)
        // 32 digest bytes give 64 hex chars, so 32 chars keep the first 16 bytes; a byte of -1
        // formats as "ff".
        digest.joinToString("") { "%02x".format(it) }.take(32)
    }.getOrNull()

    /** `"<keyId>.<challenge>.<base64url signature>"` or null on any failure. */
    fun proof(challenge: String, action: String): String? = runCatching {
        // Exits proof() with null; keyId() has already made sure the key exists.
        val id = keyId() ?: return null
        val ks = ensure()
        // AndroidKeyStore keys take no password, hence null.
        val key = ks.getKey(ALIAS, null) as PrivateKey
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(key)
        // Challenge "abc" with action "login" signs "abc|login"; action is not in the output, so
        // the verifier must already know it.
        signature.update("$challenge|$action".toByteArray(Charsets.UTF_8))
        // The base64url signature and the hex keyId hold no '.', so they stay separable in the
        // dotted result.
        val sigB64 = Base64.encodeToString(
            signature.sign(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        "$id.$challenge.$sigB64"
    }.getOrNull()
}
