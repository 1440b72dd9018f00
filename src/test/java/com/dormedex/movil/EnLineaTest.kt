package com.dormedex.movil

import com.dormedex.movil.host.Anfitrion
import java.security.KeyPairGenerator
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Saludo firmado, latido, reconexión y parada de SesionService. */
@RunWith(RobolectricTestRunner::class)
class EnLineaTest {

    private fun Anfitrion.servicio() = sistema.servicio(SesionService::class.java)

    /** Abre la app sin conceder la pantalla y espera el texto. */
    private fun Anfitrion.abrirHasta(texto: String) {
        sistema.aceptarCaptura = null
        abrir()
        assertTrue(historial.toString(), hasta { vio(texto) })
    }

    @Test
    fun quedaEnLineaLateYReconecta() {
        Anfitrion().use { h ->
            h.abrirHasta("En línea — listo para recibir soporte")
            assertEquals(1, h.servidor.firmasValidas.get())
            h.paso(25_000)
            assertTrue(h.hasta { h.servidor.latidos.get() == 1 })

            val equipo = h.servidor.equipo(Soporte.equipoId(h.app)!!)!!
            System.setProperty("soporte.relay", h.servidor.cortar())
            assertTrue(h.hasta { h.muestra("Sin conexión. Reintentando…") })
            h.paso(4_000)
            assertTrue(h.hasta { h.servidor.firmasValidas.get() == 2 && equipo.enlace != null })
            assertTrue(h.hasta { h.muestra("En línea") })
        }
    }

    @Test
    fun unIntentoColgadoSeReemplazaSinDuplicarse() {
        Anfitrion().use { h ->
            h.servidor.mudo = true
            h.abrirHasta("Conectando…")
            assertTrue(h.hasta { h.servidor.enlaces.get() == 1 })
            h.paso(15_000)
            SesionService.iniciar(h.app)
            assertTrue(h.hasta { h.servidor.enlaces.get() == 2 })
            assertFalse(h.hasta(3) { h.paso(1_000); h.servidor.enlaces.get() > 2 })
        }
    }

    @Test
    fun unServidorConOtraClaveNoSeAcepta() {
        Anfitrion().use { h ->
            val otra = KeyPairGenerator.getInstance("EC").generateKeyPair().public.encoded
            System.setProperty("soporte.servidorPub", Base64.getEncoder().encodeToString(otra))
            h.abrirHasta("No se pudo verificar el servidor.")
            assertTrue(h.hasta { h.servicio() == null })
        }
    }

    @Test
    fun unRechazoDefinitivoDetieneElServicioYOtroNo() {
        for (definitivo in listOf(true, false)) Anfitrion().use { h ->
            h.servidor.rechazo = JSONObject().put("tipo", "rechazado").put("motivo", "Equipo dado de baja.")
                .put("definitivo", definitivo)
            h.abrirHasta("El servidor rechazó la conexión: Equipo dado de baja.")
            h.paso()
            if (definitivo) assertNull(h.servicio()) else assertNotNull(h.servicio())
        }
    }

    @Test
    fun sinRegistroSeDetiene() {
        Anfitrion().use { h ->
            val estados = mutableListOf<String>()
            SesionService.escucha = { estados += it }
            SesionService.iniciar(h.app)
            assertTrue(h.hasta { "No registrado." in estados && h.servicio() == null })
        }
    }

    @Test
    fun detenerParaElServicioYSueltaLaPantalla() {
        Anfitrion().use { h ->
            h.abrirHasta("En línea")
            SesionService.detener(h.app)
            h.paso()
            assertNull(h.servicio())
            assertNull(SesionService.escucha)
            assertNull(SesionService.pedirProyeccion)
        }
    }
}
