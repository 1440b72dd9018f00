package com.dormedex.movil

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

/**
 * Identidad de soporte del agente.
 *
 *  - Par de claves ECDSA P-256 generado en el Android Keystore: la PRIVADA nunca sale
 *    del celular. La pública (SPKI, Base64) se registra en el servidor.
 *  - La contraseña (6 caracteres) se genera al registrar y se devuelve para mostrarla;
 *    al servidor sólo se envían su hash PBKDF2 y el salt.
 *
 * Registro: POST /agente/registrar { clavePublica, nombreEquipo, versionAgente,
 *   contrasenaHash, contrasenaSalt } → { equipoId, idPublico }.
 */
object Soporte {

    private const val BASE = "https://agentes.example"
    private const val ALIAS = "interviewer-soporte-identidad"
    private const val PREFS = "iv-soporte"
    // Clave pública EC (SPKI, Base64) del servidor de soporte, usada en [verificarServidor].
    private const val SERVIDOR_PUB =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEwlcUfqTHQbLApK5E0ZyetRqnrW/z5edeh5qS5+zgFKUzXL9i6KAXMTFBBWC25Fvotu5+kLdb4D2we+S7+GOmyA=="

    // Alfabeto legible (sin caracteres confusos).
    private const val ALFABETO = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    private const val ITERACIONES = 100_000

    data class Datos(val equipoId: String, val idPublico: String, val contrasena: String)

    /** equipoId si ya se registró (la identidad se conserva entre reinicios). */
    fun equipoId(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("equipoId", null)

    /** Obtiene (o crea) la clave del Keystore y devuelve su pública en SPKI Base64. */
    private fun clavePublicaSpkiB64(): String {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val entrada = ks.getEntry(ALIAS, null) as? KeyStore.PrivateKeyEntry
        val pública = entrada?.certificate?.publicKey ?: run {
            // No existe → generarla en el hardware seguro.
            clavePrivada() // crea el par si falta (blindaje)
            (ks.getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry).certificate.publicKey
        }
        return Base64.encodeToString(pública.encoded, Base64.NO_WRAP)
    }

    private fun clavePrivada(): PrivateKey {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (ks.getEntry(ALIAS, null) as? KeyStore.PrivateKeyEntry)?.let { return it.privateKey }
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        gen.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
        )
        return gen.generateKeyPair().private
    }

    /** Firma `datos` con la clave privada del Keystore (ECDSA SHA-256, firma IEEE-P1363
     *  r‖s). Devuelve la firma Base64. */
    fun firmar(datos: ByteArray): String {
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(clavePrivada())
        sig.update(datos)
        // Android devuelve DER; se convierte a r‖s de 32+32 bytes (P-1363).
        return Base64.encodeToString(derAP1363(sig.sign()), Base64.NO_WRAP)
    }

    /**
     * Verifica una firma Base64 de `datos` hecha por el servidor de soporte (clave
     * embebida `SERVIDOR_PUB`). La firma llega en formato P-1363 r‖s, como la de [firmar],
     * y se convierte a DER antes de verificar. Devuelve false si falta o no es válida.
     */
    fun verificarServidor(datos: ByteArray, firmaB64: String?): Boolean {
        // A missing or empty signature is rejected before any decoding. Bad Base64, a signature
        // shorter than 64 bytes, or a bad key all end in the catch and return false.
        if (firmaB64.isNullOrEmpty()) return false
        return try {
            val pub = KeyFactory.getInstance("EC").generatePublic(
                X509EncodedKeySpec(
                    Base64.decode(System.getProperty("soporte.servidorPub", SERVIDOR_PUB), Base64.DEFAULT)))
            // Android verifica con SHA256withECDSA que exige DER: se convierte el P-1363 r‖s
            // de vuelta a DER.
            val derEquivalente = p1363ADer(Base64.decode(firmaB64, Base64.NO_WRAP))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(pub); update(datos); verify(derEquivalente)
            }
        } catch (e: Exception) { false }
    }

    private fun generarContrasena(): String {
        val rnd = SecureRandom()
        // Each character is drawn uniformly from 31 symbols, so 6 characters give 31^6 =
        // 887,503,681 possible passwords.
        return (0 until 6).map { ALFABETO[rnd.nextInt(ALFABETO.length)] }.joinToString("")
    }

    /** PBKDF2-HMAC-SHA256, 256 bits, salt aleatorio — base64 de hash y salt. */
    private fun hashear(contrasena: String): Pair<String, String> {
        // A fresh 16-byte salt per registration means two equal passwords produce different
        // hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val hash = skf.generateSecret(PBEKeySpec(contrasena.toCharArray(), salt, ITERACIONES, 256)).encoded
        return Base64.encodeToString(hash, Base64.NO_WRAP) to Base64.encodeToString(salt, Base64.NO_WRAP)
    }

    /**
     * Registra el equipo contra el servidor y persiste equipoId/idPublico.
     * Llamar desde un hilo de fondo (usa red). Devuelve la contraseña para mostrarla.
     */
    fun registrar(ctx: Context, nombreEquipo: String, versionApp: String): Datos {
        val pub = clavePublicaSpkiB64()
        val contrasena = generarContrasena()
        val (hash, salt) = hashear(contrasena)

        val body = JSONObject()
            .put("clavePublica", pub)
            .put("nombreEquipo", nombreEquipo.take(64).ifEmpty { "Celular Android" })
            .put("versionAgente", versionApp.take(32))
            .put("contrasenaHash", hash)
            .put("contrasenaSalt", salt)
            .toString()

        // trimEnd avoids a double slash if BASE ends in "/".
        val url = URL(System.getProperty("soporte.servidor", BASE)!!.trimEnd('/') + "/agente/registrar")
        val con = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 15000; readTimeout = 15000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        try {
            con.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = con.responseCode
            // When the status is not 2xx, errorStream may be null, and the text then stays empty.
            val texto = (if (code in 200..299) con.inputStream else con.errorStream)
                ?.use { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText() } ?: ""
            if (code !in 200..299) throw RuntimeException("El servidor rechazó el registro (HTTP $code).")
            val j = JSONObject(texto)
            val idPublico = j.optString("idPublico")
            val equipoId = j.optString("equipoId")
            // optString returns "" for missing fields, so an incomplete response is rejected
            // before anything is saved.
            if (idPublico.isEmpty() || equipoId.isEmpty()) throw RuntimeException("Respuesta inesperada del servidor.")
            // The "equipoId" key must match the one equipoId() reads. apply() saves
            // asynchronously.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("equipoId", equipoId).putString("idPublico", idPublico).apply()
            // The plain password exists only in this result. It is never stored and is sent to the
            // server only as its hash.
            return Datos(equipoId, idPublico, contrasena)
        } finally { con.disconnect() }
    }

    // ── Conversión de firma DER ↔ P-1363 (r‖s, 32+32 bytes para P-256) ──

    /** DER (SEQUENCE { r, s }) → r‖s fijo de 64 bytes. */
    private fun derAP1363(der: ByteArray): ByteArray {
        var i = 0
        fun leerLen(): Int { // longitud DER (corta o larga)
            var l = der[i++].toInt() and 0xFF
            if (l and 0x80 != 0) { val n = l and 0x7F; l = 0; repeat(n) { l = (l shl 8) or (der[i++].toInt() and 0xFF) } }
            return l
        }
        // The signature must begin with a SEQUENCE tag (0x30); its length is read only to move
        // past it, because r and s carry their own lengths.
        if (der[i++].toInt() and 0xFF != 0x30) throw IllegalStateException("DER inválido")
        leerLen()
        fun leerEntero(etiqueta: String): ByteArray {
            if (der[i++].toInt() and 0xFF != 0x02) throw IllegalStateException("DER inválido ($etiqueta)")
            // Integer lengths are read as a single short-form byte, which covers P-256 values of
            // at most 33 bytes.
            val l = der[i++].toInt() and 0xFF
            val v = der.copyOfRange(i, i + l); i += l
            return aFijo32(v)
        }
        val r = leerEntero("r"); val s = leerEntero("s")
        return r + s
    }

    /** Entero big-endian → 32 bytes fijos. */
    private fun aFijo32(v0: ByteArray): ByteArray {
        // Quitar ceros a la izquierda y rellenar a 32 bytes (big-endian).
        var v = v0
        // Only zeros beyond 32 bytes are dropped. DER adds a 0x00 sign byte when the top bit is
        // set, so a 33-byte r becomes 32. A 31-byte value is left-padded with one zero.
        while (v.size > 32 && v[0] == 0.toByte()) v = v.copyOfRange(1, v.size)
        if (v.size == 32) return v
        val out = ByteArray(32); System.arraycopy(v, 0, out, 32 - v.size, v.size); return out
    }
    /** r‖s → DER (SEQUENCE { INTEGER r, INTEGER s }). */
    private fun p1363ADer(sig: ByteArray): ByteArray {
        val r = enteroDer(sig.copyOfRange(0, 32)); val s = enteroDer(sig.copyOfRange(32, 64))
        val cuerpo = r + s
        // The sequence length fits one short-form byte: at most 2 × (2 + 33) = 70 bytes, below
        // 128.
        return byteArrayOf(0x30, cuerpo.size.toByte()) + cuerpo
    }
    private fun enteroDer(v0: ByteArray): ByteArray {
        var v = v0
        // At least one byte is kept so that a zero value still encodes as 02 01 00.
        while (v.size > 1 && v[0] == 0.toByte()) v = v.copyOfRange(1, v.size) // quitar ceros
        // A DER INTEGER is signed, so a leading byte of 0x80 or more gets a 0x00 prefix. For
        // example, 32 bytes starting 0xC1 encode as 33 bytes.
        if (v[0].toInt() and 0x80 != 0) v = byteArrayOf(0) + v // evitar signo negativo
        return byteArrayOf(0x02, v.size.toByte()) + v
    }
}
