package com.dormedex.movil

import com.dormedex.movil.host.Anfitrion
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SesionRemotaTest {
    private val http = OkHttpClient()

    private fun conectar(h: Anfitrion, contrasena: String): Pair<Int, String> {
        val idPublico = h.servidor.equipo(Soporte.equipoId(h.app)!!)!!.idPublico
        val cuerpo = JSONObject().put("idPublico", idPublico).put("contrasena", contrasena).toString()
        http.newCall(Request.Builder().url("${h.direccion}/tecnico/conectar")
            .post(cuerpo.toRequestBody("application/json".toMediaType())).build()).execute().use {
            return it.code to it.body.string()
        }
    }

    @Test
    fun conLaContrasenaUnTecnicoVeLaPantalla() {
        Anfitrion().use { h ->
            h.abrir()
            assertTrue(h.hasta { h.vio("pantalla lista") })
            val clave = h.textos()[h.textos().indexOf("Contraseña") + 1]
            val (codigo, cuerpo) = conectar(h, clave)
            assertEquals(200, codigo)
            val sesion = h.servidor.sesiones[JSONObject(cuerpo).getString("sesionId")]!!
            assertTrue(h.hasta { sesion.socket != null })
            h.sistema.componer(h.actividad!!)
            assertTrue(h.hasta { sesion.cuadro != null })
            val jpeg = sesion.cuadro!!
            assertEquals(0xFF.toByte(), jpeg[0]); assertEquals(0xD8.toByte(), jpeg[1])
        }
    }
}
