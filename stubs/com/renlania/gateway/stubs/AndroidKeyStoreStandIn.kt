// A stand-in for the device's Android keystore, used by the host harness and the tests: the
// keystore belongs to the device and Robolectric has none. It serves KeyStore "AndroidKeyStore"
// and its AES KeyGenerator, keeping the keys in memory for the life of the JVM, so
// KeystoreTokenCipher runs unchanged. Cipher work stays with the JDK's own providers.
package com.renlania.gateway.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    /** The keys by alias, shared by every KeyStore and KeyGenerator instance. */
    internal val keys = ConcurrentHashMap<String, SecretKey>()

    /**
     * Registers the provider once. Any other provider of that name, such as one a Robolectric
     * version registers or ours loaded by another class loader, is replaced.
     */
    @Synchronized
    fun install() {
        val existing = Security.getProvider(NAME)
        if (existing is StandInProvider) return
        if (existing != null) Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }
}

class StandInProvider : Provider(AndroidKeyStoreStandIn.NAME, "1.0", "In-memory stand-in for the Android keystore") {
    init {
        put("KeyStore.${AndroidKeyStoreStandIn.NAME}", StandInKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", StandInAesKeyGeneratorSpi::class.java.name)
    }
}

/** Holds secret-key entries only; there are no certificates and nothing to load or store. */
class StandInKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStandIn.keys

    /**
     * The returned key exposes its bytes, unlike the Android keystore, whose secret keys give null
     * from getEncoded.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it) }

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
        keys[alias] = key as? SecretKey ?: throw KeyStoreException("Only secret keys are supported")
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
        throw KeyStoreException("Encoded keys are not supported")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw KeyStoreException("Certificates are not supported")

    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())

    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

    override fun engineSize(): Int = keys.size

    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}

/** Generates a real AES key with the JDK and stores it under the spec's alias. */
class StandInAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
    }

    override fun engineInit(random: SecureRandom?) =
        throw UnsupportedOperationException("A KeyGenParameterSpec is required")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("A KeyGenParameterSpec is required")

    override fun engineGenerateKey(): SecretKey {
        val spec = checkNotNull(spec) { "The KeyGenerator was not initialized" }
        // getKeySize is -1 when the spec leaves it unset.
        val size = spec.keySize.takeIf { it > 0 } ?: 256
        // Only the spec's size and alias are used. The purposes, block modes and padding that the
        // Android keystore enforces are ignored here.
        val key = KeyGenerator.getInstance("AES").apply { init(size) }.generateKey()
        AndroidKeyStoreStandIn.keys[spec.keystoreAlias] = key
        return key
    }
}
