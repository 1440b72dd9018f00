// Stand-in for the support server (registration, the agent's link, remote sessions and the
// technician's calls), on OkHttp's mockwebserver3. It holds its own EC P-256 key, made at start,
// and keeps all state in memory. Signatures are P1363 r‖s in Base64, as the app's Soporte uses.
package com.dormedex.movil.host

import java.net.InetAddress
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class ServidorSoporte : Dispatcher() {

    class Equipo(val equipoId: String, val idPublico: String, val clave: PublicKey) {
        @Volatile var hash = ""
        @Volatile var salt = ""
        /** Enlace del agente, una vez que el servidor lo verificó. */
        @Volatile var enlace: WebSocket? = null
    }

    class SesionRemota(val equipo: Equipo) {
        @Volatile var socket: WebSocket? = null
        @Volatile var cuadro: ByteArray? = null
    }

    private var servidor = MockWebServer()
    private val claves = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val porClave = ConcurrentHashMap<String, Equipo>()
    private val porEquipoId = ConcurrentHashMap<String, Equipo>()
    val sesiones = ConcurrentHashMap<String, SesionRemota>()
    val latidos = AtomicInteger()
    val firmasValidas = AtomicInteger()
    /** Si se fija, se manda en lugar de "bienvenido". */
    @Volatile var rechazo: JSONObject? = null
    /** Si es true, el servidor acepta el enlace del agente pero no lo saluda: el intento queda colgado. */
    @Volatile var mudo = false
    /** Cuántos enlaces de agente se abrieron. */
    val enlaces = AtomicInteger()

    /** Clave pública del servidor (SPKI, Base64): lo que `soporte.servidorPub` le da a la app. */
    val clavePublica: String = Base64.getEncoder().encodeToString(claves.public.encoded)

    fun iniciar(puerto: Int = 0): String {
        servidor.dispatcher = this
        servidor.start(InetAddress.getByName("127.0.0.1"), puerto)
        return direccion()
    }

    fun direccion() = servidor.url("/").toString().trimEnd('/')

    fun cerrar() = servidor.close()

    /** Se corta la red: caen todas las conexiones y el servidor vuelve a escuchar, en otro puerto. */
    fun cortar(): String {
        servidor.close()
        servidor = MockWebServer()
        return iniciar()
    }

    fun equipo(equipoId: String): Equipo? = porEquipoId[equipoId]

    fun equipoPorIdPublico(idPublico: String): Equipo? = porEquipoId.values.firstOrNull { it.idPublico == idPublico }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val ruta = request.url.encodedPath
        return try {
            when ("${request.method} $ruta") {
                "POST /agente/registrar" -> registrar(cuerpo(request))
                "GET /agente/ws" -> MockResponse.Builder().webSocketUpgrade(Agente()).build()
                "GET /agente/sesion/ws" -> MockResponse.Builder().webSocketUpgrade(Transmision()).build()
                "POST /tecnico/conectar" -> conectar(cuerpo(request))
                "GET /tecnico/cuadro" -> cuadro(request.url.queryParameter("sesionId"))
                "POST /tecnico/control" -> control(request.url.queryParameter("sesionId"), request.body?.utf8() ?: "")
                else -> respuesta(404, JSONObject().put("error", "No existe $ruta"))
            }
        } catch (e: Exception) {
            respuesta(400, JSONObject().put("error", e.message ?: e.toString()))
        }
    }

    private fun cuerpo(request: RecordedRequest) = JSONObject(request.body?.utf8() ?: "")

    private fun respuesta(codigo: Int, json: JSONObject) = MockResponse.Builder().code(codigo)
        .addHeader("Content-Type", "application/json").body(json.toString()).build()

    private fun registrar(j: JSONObject): MockResponse {
        val campos = listOf("clavePublica", "nombreEquipo", "versionAgente", "contrasenaHash", "contrasenaSalt")
        val falta = campos.firstOrNull { j.optString(it).isEmpty() }
        if (falta != null) return respuesta(400, JSONObject().put("error", "Falta $falta"))
        val spki = j.getString("clavePublica")
        val equipo = porClave.computeIfAbsent(spki) {
            val clave = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(spki)))
            Equipo(UUID.randomUUID().toString(), nuevoIdPublico(), clave).also { porEquipoId[it.equipoId] = it }
        }
        equipo.hash = j.getString("contrasenaHash")
        equipo.salt = j.getString("contrasenaSalt")
        return respuesta(200, JSONObject().put("equipoId", equipo.equipoId).put("idPublico", equipo.idPublico))
    }

    private fun nuevoIdPublico(): String {
        val rnd = SecureRandom()
        while (true) {
            val id = (0 until 3).joinToString(" ") { (100 + rnd.nextInt(900)).toString() }
            if (equipoPorIdPublico(id) == null) return id
        }
    }

    /** ¿Corresponde la contraseña al hash PBKDF2 guardado para el equipo? */
    fun contrasenaValida(equipo: Equipo, contrasena: String): Boolean {
        val spec = PBEKeySpec(contrasena.toCharArray(), Base64.getDecoder().decode(equipo.salt), 100_000, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return Base64.getEncoder().encodeToString(hash) == equipo.hash
    }

    private fun conectar(j: JSONObject): MockResponse {
        val equipo = equipoPorIdPublico(j.optString("idPublico"))
            ?: return respuesta(404, JSONObject().put("error", "ID desconocido"))
        if (!contrasenaValida(equipo, j.optString("contrasena"))) {
            return respuesta(403, JSONObject().put("error", "Contraseña incorrecta"))
        }
        val enlace = equipo.enlace ?: return respuesta(409, JSONObject().put("error", "El equipo no está en línea"))
        val sesionId = UUID.randomUUID().toString()
        sesiones[sesionId] = SesionRemota(equipo)
        enlace.send(JSONObject().put("tipo", "iniciarSesion").put("sesionId", sesionId).toString())
        return respuesta(200, JSONObject().put("sesionId", sesionId))
    }

    private fun cuadro(sesionId: String?): MockResponse {
        val jpeg = sesiones[sesionId]?.cuadro ?: return respuesta(404, JSONObject().put("error", "Sin cuadro"))
        return MockResponse.Builder().addHeader("Content-Type", "image/jpeg")
            .body(okio.Buffer().write(jpeg)).build()
    }

    private fun control(sesionId: String?, orden: String): MockResponse {
        val socket = sesiones[sesionId]?.socket ?: return respuesta(404, JSONObject().put("error", "Sin sesión"))
        JSONObject(orden) // sólo JSON válido
        socket.send(orden)
        return respuesta(200, JSONObject().put("ok", true))
    }

    private fun firmar(texto: String): String = Signature.getInstance("SHA256withECDSAinP1363Format").run {
        initSign(claves.private); update(texto.toByteArray()); Base64.getEncoder().encodeToString(sign())
    }

    private fun verificar(clave: PublicKey, texto: String, firma: String): Boolean = try {
        Signature.getInstance("SHA256withECDSAinP1363Format").run {
            initVerify(clave); update(texto.toByteArray()); verify(Base64.getDecoder().decode(firma))
        }
    } catch (e: Exception) { false }

    /** Enlace permanente del agente: desafío, identificación firmada y latidos. */
    private inner class Agente : WebSocketListener() {
        private var desafio = ""
        private var equipo: Equipo? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            enlaces.incrementAndGet()
            if (mudo) return
            desafio = Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
            webSocket.send(JSONObject().put("tipo", "hola").put("desafio", desafio).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            when (m.optString("tipo")) {
                "identificar" -> {
                    val eid = m.optString("equipoId")
                    val eq = porEquipoId[eid]
                    val motivo = when {
                        eq == null -> "Equipo desconocido."
                        !verificar(eq.clave, "interviewer-agente:v1:$eid:$desafio", m.optString("firma")) -> "Firma inválida."
                        else -> null
                    }
                    if (motivo != null) {
                        webSocket.send(JSONObject().put("tipo", "rechazado").put("motivo", motivo).put("definitivo", true).toString())
                        return
                    }
                    firmasValidas.incrementAndGet()
                    val otro = rechazo
                    if (otro != null) { webSocket.send(otro.toString()); return }
                    equipo = eq
                    eq!!.enlace = webSocket
                    webSocket.send(JSONObject().put("tipo", "bienvenido")
                        .put("firma", firmar("interviewer-servidor:v1:$eid:${m.optString("desafio")}")).toString())
                }
                "latido" -> latidos.incrementAndGet()
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = soltar(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = soltar(webSocket)

        private fun soltar(webSocket: WebSocket) {
            equipo?.let { if (it.enlace === webSocket) it.enlace = null }
        }
    }

    /** Socket de una sesión remota: recibe los cuadros del celular y le reenvía las órdenes. */
    private inner class Transmision : WebSocketListener() {
        private var sesion: SesionRemota? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            if (m.optString("tipo") != "unirse") return
            val s = sesiones[m.optString("sesionId")]
            if (s == null || s.equipo.equipoId != m.optString("equipoId")) { webSocket.close(4004, "Sesión desconocida"); return }
            s.socket = webSocket
            sesion = s
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            sesion?.cuadro = bytes.toByteArray()
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = soltar(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = soltar(webSocket)

        private fun soltar(webSocket: WebSocket) {
            sesion?.let { if (it.socket === webSocket) it.socket = null }
        }
    }
}
