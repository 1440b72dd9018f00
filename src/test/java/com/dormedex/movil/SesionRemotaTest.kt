package com.dormedex.movil

import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import com.dormedex.movil.host.Anfitrion
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** Consentimiento, sesión remota, control del técnico y batería. */
@RunWith(RobolectricTestRunner::class)
class SesionRemotaTest {
    private val http = OkHttpClient()

    private fun Anfitrion.clave() = textos().let { it[it.indexOf("Contraseña") + 1] }

    /** El técnico pide la sesión con el ID del equipo; devuelve el código HTTP y la sesión creada. */
    private fun Anfitrion.conectar(contrasena: String = clave()): Pair<Int, String?> {
        val idPublico = servidor.equipo(Soporte.equipoId(app)!!)!!.idPublico
        val cuerpo = JSONObject().put("idPublico", idPublico).put("contrasena", contrasena).toString()
        http.newCall(Request.Builder().url("$direccion/tecnico/conectar")
            .post(cuerpo.toRequestBody("application/json".toMediaType())).build()).execute().use {
            return it.code to JSONObject(it.body.string()).optString("sesionId", null)
        }
    }

    private fun Anfitrion.ordenar(sesionId: String, orden: JSONObject) {
        http.newCall(Request.Builder().url("$direccion/tecnico/control?sesionId=$sesionId")
            .post(orden.toString().toRequestBody("application/json".toMediaType())).build()).execute().use {
            assertEquals(200, it.code)
        }
    }

    /** Un técnico conectado que ya recibe cuadros de la pantalla. */
    private fun Anfitrion.sesionConCuadro(): String {
        val (codigo, sesionId) = conectar()
        assertEquals(200, codigo)
        val sesion = servidor.sesiones[sesionId]!!
        assertTrue(hasta { sesion.socket != null })
        sistema.componer(actividad!!)
        assertTrue(hasta { sesion.cuadro != null })
        return sesionId!!
    }

    /** El botón se ve y, al tocarlo, abre una vez la pantalla del sistema con `accion`. */
    private fun Anfitrion.botonAbre(boton: String, accion: String) {
        assertTrue(hasta { muestra(boton) })
        tocar(boton)
        assertEquals(1, generateSequence { shadowOf(actividad!!).nextStartedActivity }.count { it.action == accion })
    }

    @Test
    fun aceptarCompartirYUnTecnicoVeLaPantalla() {
        Anfitrion().use { h ->
            h.abrir()
            assertTrue(h.hasta { h.muestra("pantalla lista") })
            assertEquals(1, h.sistema.cartelesCaptura)
            assertFalse(h.muestra("Compartir mi pantalla"))
            assertEquals(403, h.conectar("ZZZZZZ").first)
            assertTrue(h.servidor.sesiones.isEmpty())

            val sesionId = h.sesionConCuadro()
            val jpeg = h.servidor.sesiones[sesionId]!!.cuadro!!
            assertEquals(0xFF.toByte(), jpeg[0]); assertEquals(0xD8.toByte(), jpeg[1])
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

            h.ordenar(sesionId, JSONObject().put("tipo", "fin"))
            assertTrue(h.hasta { !ShadowPowerManager.getLatestWakeLock().isHeld })
            assertTrue(h.hasta { h.muestra("En línea — puede recibir soporte (pantalla lista)") })
        }
    }

    @Test
    fun rechazarElCartelMuestraElBotonParaReintentar() {
        Anfitrion().use { h ->
            h.sistema.aceptarCaptura = false
            h.abrir()
            assertTrue(h.hasta { h.muestra("Para que lo puedan asistir, toque \"Compartir mi pantalla\" y acepte.") })
            assertTrue(h.muestra("Compartir mi pantalla"))
            assertEquals(1, h.sistema.cartelesCaptura)
        }
    }

    @Test
    fun unPedidoAntesDelConsentimientoEsperaYArranca() {
        Anfitrion().use { h ->
            h.sistema.aceptarCaptura = null
            h.abrir()
            assertTrue(h.hasta { h.vio("En línea — listo para recibir soporte") })
            val (_, sesionId) = h.conectar()
            assertTrue(h.hasta { h.vio("Un técnico se está conectando. Acepte compartir su pantalla.") })
            assertTrue(h.servidor.sesiones[sesionId]!!.socket == null)
            h.sistema.aceptarCaptura = true
            assertTrue(h.hasta { h.servidor.sesiones[sesionId]!!.socket != null })
        }
    }

    @Test
    fun dejarDeProyectarCierraLaSesion() {
        Anfitrion().use { h ->
            h.abrir()
            assertTrue(h.hasta { h.muestra("pantalla lista") })
            val sesion = h.servidor.sesiones[h.sesionConCuadro()]!!
            h.sistema.proyeccion!!.detener()
            assertTrue(h.hasta { h.muestra("Dejó de compartir la pantalla.") && sesion.socket == null })
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
            val (_, otra) = h.conectar()
            assertTrue(h.hasta { h.sistema.cartelesCaptura == 2 && h.servidor.sesiones[otra]!!.socket != null })
        }
    }

    @Test
    fun elTecnicoTocaDeslizaYEscribe() {
        Anfitrion().use { h ->
            h.abrir()
            h.botonAbre("Activar el control (una vez)", Settings.ACTION_ACCESSIBILITY_SETTINGS)

            val control = h.sistema.activarAccesibilidad(ControlAccesibilidad::class.java)
            val campo = h.sistema.ventanaConCampo(control)
            h.volver()
            assertFalse(h.muestra("Activar el control (una vez)"))
            val sesionId = h.sesionConCuadro()
            h.ordenar(sesionId, JSONObject().put("tipo", "toque").put("x", 10).put("y", 20))
            h.ordenar(sesionId, JSONObject().put("tipo", "deslizar").put("x1", 10).put("y1", 20)
                .put("x2", 100).put("y2", 200).put("ms", 300))
            h.ordenar(sesionId, JSONObject().put("tipo", "texto").put("texto", "hola"))
            val gestos = shadowOf(control).gesturesDispatched
            val textos = shadowOf(campo).performedActionsWithArgs
            assertTrue(h.hasta { gestos.size == 2 && textos.size == 1 })
            assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, textos[0].first)
            assertEquals("hola", textos[0].second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString())
            assertEquals(50L, gestos[0].description().getStroke(0).duration)
            assertEquals(300L, gestos[1].description().getStroke(0).duration)
        }
    }

    @Test
    fun elBotonDeBateriaPideQuitarLaRestriccion() {
        Anfitrion().use { h ->
            h.abrir()
            h.botonAbre("Evitar que se corte con la pantalla apagada", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            shadowOf(h.app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(h.app.packageName, true)
            h.volver()
            assertFalse(h.muestra("Evitar que se corte con la pantalla apagada"))
        }
    }
}
