// Stands in for the device's keystore ("AndroidKeyStore"), which Robolectric does not have: an in-memory
// KeyStore and an AES KeyGenerator that takes a KeyGenParameterSpec and keeps the key under its alias.
// Tests register it with DeviceKeyStore.install(); the device itself is not rebuilt.
package de.pririrel.driveonweb

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Registers under the provider name "AndroidKeyStore", so a lookup such as
 * KeyStore.getInstance("AndroidKeyStore") or KeyGenerator.getInstance("AES", "AndroidKeyStore")
 * reaches the nested classes below once install() has run.
 */
class DeviceKeyStore : Provider("AndroidKeyStore", "1.0", "test stand-in for the device keystore") {
    init {
        // The JCA reads these "Type.Algorithm" entries and creates the named class by reflection,
        // so Store and Generator must stay public nested classes with no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    companion object {
        /**
         * Every Store and Generator instance shares this one map, across all tests in the JVM, and
         * nothing in this class clears it, so a key stored by one test is still found by the next.
         */
        val keys = HashMap<String, Key>()
        fun install() {
            // The name check makes repeated calls add nothing. addProvider appends at the lowest
            // priority, which does not matter here because callers ask for this provider by name.
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(DeviceKeyStore())
        }
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored; an unknown alias gives null, which KeyStore.getKey passes on to
         * the caller.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * The date is the moment of the query, not the moment the key was stored.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        /**
         * Password and chain are ignored, and a second key under the same alias replaces the
         * first.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Copies the aliases into a list, so later changes to keys do not affect an enumeration
         * already handed out.
         */
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Nothing is persisted. Callers still need KeyStore.load(null) before any other call,
         * because java.security.KeyStore refuses to work until it is loaded.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyGeneratorSpi() {
        /**
         * Set by the spec form of engineInit and read by engineGenerateKey; generating before init
         * fails on alias!!.
         */
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        /**
         * Any spec other than KeyGenParameterSpec throws ClassCastException. Only the alias is
         * taken from the spec; purposes, block modes and padding are not applied.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        /**
         * Asks for "AES" without naming a provider. Because install() appended this provider last,
         * that lookup resolves to a provider earlier in the list instead of looping back into
         * Generator, whose init(256) would throw. The new 256-bit key replaces any key already
         * stored under the alias.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { keys[alias!!] = it }
    }
}
