// Stand-in for the Android keystore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" that makes EC key pairs from a KeyGenParameterSpec and keeps them in memory
// under the spec's alias, as private key entries whose certificate carries the public key.
package com.dormedex.movil.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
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
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class AlmacenClaves private constructor() : Provider("AndroidKeyStore", "1.0", "Android keystore stand-in") {

    private val entradas = ConcurrentHashMap<String, KeyStore.PrivateKeyEntry>()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Almacen::class.java.name, null, null) {
            override fun newInstance(parametro: Any?): Any = Almacen()
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", Generador::class.java.name, null, null) {
            override fun newInstance(parametro: Any?): Any = Generador()
        })
    }

    /** Certificado mínimo: sólo lleva la clave pública. */
    private class Certificado(private val clave: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = clave.encoded
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String) {}
        override fun toString() = "Certificado(${clave.algorithm})"
        override fun getPublicKey() = clave
    }

    private inner class Almacen : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) = entradas[alias]
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entradas[alias]?.privateKey
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entradas[alias]?.certificateChain
        override fun engineGetCertificate(alias: String): Certificate? = entradas[alias]?.certificate
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entradas.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entradas.keys.toList())
        override fun engineContainsAlias(alias: String) = entradas.containsKey(alias)
        override fun engineSize() = entradas.size
        override fun engineIsKeyEntry(alias: String) = entradas.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
    }

    private inner class Generador : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("Se necesita un KeyGenParameterSpec")

        override fun generateKeyPair(): KeyPair {
            val s = checkNotNull(spec) { "Generador sin inicializar" }
            val par = KeyPairGenerator.getInstance("EC").apply { initialize(s.algorithmParameterSpec) }.generateKeyPair()
            entradas[s.keystoreAlias] = KeyStore.PrivateKeyEntry(par.private, arrayOf(Certificado(par.public)))
            return par
        }
    }

    companion object {
        /** Instala un almacén vacío (un celular nuevo) en lugar del anterior. */
        fun instalar() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AlmacenClaves())
        }
    }
}
