package com.dormedex.movil

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Una sesión de ayuda remota: transmite los cuadros de [captura] al relay y pasa al control de
 * accesibilidad los toques, deslizamientos y textos del técnico.
 */
class Sesion(
    private val equipoId: String,
    private val sesionId: String,
    private val captura: Captura,
    private val onCerrada: () -> Unit,
    private val onEstado: (String) -> Unit,
) {
    private val cliente = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    private var ws: WebSocket? = null
    @Volatile private var terminada = false

    fun abrir() {
        val req = Request.Builder().url("${SesionService.relayWs()}/agente/sesion/ws").build()
        ws = cliente.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(socket: WebSocket, response: Response) {
                socket.send(JSONObject().put("tipo", "unirse").put("sesionId", sesionId)
                    .put("equipoId", equipoId).toString())
                captura.alCuadro = { jpeg -> socket.send(jpeg.toByteString()) }
                onEstado("Un técnico está viendo su pantalla.")
            }
            override fun onMessage(socket: WebSocket, text: String) {
                try { ordenar(JSONObject(text)) } catch (e: Exception) { onEstado("Error: ${e.message}") }
            }
            override fun onClosing(socket: WebSocket, code: Int, reason: String) { socket.close(1000, null) }
            override fun onClosed(socket: WebSocket, code: Int, reason: String) = terminar()
            override fun onFailure(socket: WebSocket, t: Throwable, response: Response?) = terminar()
        })
    }

    private fun ordenar(m: JSONObject) {
        val control = ControlAccesibilidad.instancia
        when (m.optString("tipo")) {
            "toque" -> control?.tocar(m.getDouble("x").toFloat(), m.getDouble("y").toFloat())
            "deslizar" -> control?.deslizar(
                m.getDouble("x1").toFloat(), m.getDouble("y1").toFloat(),
                m.getDouble("x2").toFloat(), m.getDouble("y2").toFloat(), m.optLong("ms", 300),
            )
            "texto" -> control?.escribir(m.optString("texto"))
            "fin" -> { terminar(); ws?.close(1000, null) }
        }
    }

    /** El servidor cerró o se cayó el enlace: avisa una sola vez. */
    private fun terminar() {
        if (terminada) return
        terminada = true
        captura.alCuadro = null
        onCerrada()
    }

    /** Cierre pedido por el celular: no avisa a [onCerrada]. */
    fun cerrar() {
        terminada = true
        captura.alCuadro = null
        ws?.close(1000, null)
    }
}
