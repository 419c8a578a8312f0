/*
 * Stand-in for Android's "AndroidKeyStore" provider, used by tests: Robolectric has none, so
 * ui.Credenziali could not keep the account password that ServerMappe signs in with. installa
 * registers a JCA provider of that name whose key store holds keys in memory and whose AES key
 * generator makes a random key under the alias of its KeyGenParameterSpec; togli removes it.
 */
package com.lorlalio.ijvdisplay.controfigure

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
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object ChiaviFinte {
    private const val NOME = "AndroidKeyStore"
    private val chiavi = ConcurrentHashMap<String, Key>()

    /** Registers the provider with an empty key store. */
    fun installa() {
        togli()
        Security.addProvider(object : Provider(NOME, "1.0", "in-memory stand-in") {
            init {
                put("KeyStore.$NOME", Deposito::class.java.name)
                put("KeyGenerator.AES", Generatore::class.java.name)
            }
        })
    }

    fun togli() { Security.removeProvider(NOME); chiavi.clear() }

    class Deposito : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = chiavi[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { chiavi[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { chiavi.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(chiavi.keys.toList())
        override fun engineContainsAlias(alias: String) = chiavi.containsKey(alias)
        override fun engineSize() = chiavi.size
        override fun engineIsKeyEntry(alias: String) = chiavi.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = if (chiavi.containsKey(alias)) Date() else null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Makes a key of the spec's size, kept in the store under the spec's alias. */
    class Generatore : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec)
            val bits = if (s.keySize > 0) s.keySize else 256
            return SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES").also { chiavi[s.keystoreAlias] = it }
        }
    }
}
