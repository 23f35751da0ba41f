/*
 * Registers an in-memory provider named AndroidKeyStore whose key store and both generators share
 * one alias map. The generators put a fresh AES key or EC key pair under the alias taken from the
 * KeyGenParameterSpec, and the store reads these back as secret-key or private-key entries. Call
 * install before any keystore lookup: each call empties the map, while the provider is added only
 * once per JVM. Nothing is persisted, load and store do nothing, and writes through the store API
 * throw.
 */
package com.velvinor.hotspot.testing

import android.security.keystore.KeyGenParameterSpec
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Robolectric has no AndroidKeyStore. This provider takes its name and keeps keys in memory, made
 * in software, so the app's keystore code runs unchanged in tests.
 */
object FakeAndroidKeyStore {
    /**
     * Holds only SecretKey or KeyPair values. The store's lookups branch on these two types and
     * treat anything else as absent.
     */
    private val entries = Collections.synchronizedMap(mutableMapOf<String, Any>())

    fun install() {
        entries.clear()
        // The provider reaches keys only through the shared map, so an instance registered earlier
        // keeps working, and the clear above still leaves it empty.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeystoreProvider())
    }

    class KeystoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory keystore for tests") {
        init {
            // The security framework creates these classes by name through their no-argument
            // constructors, so each must stay a public class that has one.
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
            put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        }
    }

    /**
     * Wraps only the public key so callers can read it from a chain. Both verify overloads return
     * without checking anything.
     */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded() = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString() = "certificate of $key"
        override fun getPublicKey() = key
    }

    class Store : KeyStoreSpi() {
        /**
         * A KeyPair alias yields its private half here, and the public half is reachable only
         * through its certificate.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            when (val entry = entries[alias]) {
                is SecretKey -> entry
                is KeyPair -> entry.private
                else -> null
            }
        /**
         * The protection parameter is ignored, as is the password above.
         */
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            when (val entry = entries[alias]) {
                is SecretKey -> KeyStore.SecretKeyEntry(entry)
                is KeyPair -> KeyStore.PrivateKeyEntry(entry.private, arrayOf(PublicKeyCertificate(entry.public)))
                else -> null
            }
        override fun engineGetCertificate(alias: String): Certificate? =
            (entries[alias] as? KeyPair)?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        /**
         * Enumerates a copy of the keys, so deletes made during iteration do not disturb it.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        /**
         * Every stored alias counts as a key entry, since nothing here stores certificate-only
         * entries.
         */
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        /**
         * Reports the time of the query, not the time of generation.
         */
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private lateinit var alias: String
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any spec other than KeyGenParameterSpec fails this cast. The spec's size and
            // purposes are ignored, so every key is 256 bits.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * Generating before init fails because alias is unset. Generating again under the same
         * alias replaces the earlier key.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { entries[alias] = it }
    }

    /** Refuses StrongBox, as a phone without it does. */
    class EcGenerator : KeyPairGeneratorSpi() {
        private lateinit var alias: String
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            if (spec.isStrongBoxBacked) throw IllegalStateException("no StrongBox")
            // The alias is set only after the StrongBox check passes, so a refused init leaves an
            // earlier alias in place.
            alias = spec.keystoreAlias
        }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * Always a secp256r1 pair from the software EC generator, whatever curve or size the spec
         * names.
         */
        override fun generateKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair().also { entries[alias] = it }
    }
}
