package com.dormedex.movil

import android.content.Context
import com.dormedex.movil.host.Anfitrion
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Abrir la pantalla, registrar el equipo y pedir una contraseña nueva. */
@RunWith(RobolectricTestRunner::class)
class SoporteActivityTest {

    private fun Anfitrion.valor(etiqueta: String) = textos().let { it[it.indexOf(etiqueta) + 1] }

    private fun Anfitrion.guardado() = app.getSharedPreferences("iv-soporte", Context.MODE_PRIVATE).all

    private fun Anfitrion.falla(base: String) {
        System.setProperty("soporte.servidor", base)
        abrir()
        assertTrue(muestra("Recibir soporte"))
        assertTrue(hasta { muestra("No se pudo generar el ID") })
        assertTrue(muestra("Reintentar"))
        assertTrue(guardado().isEmpty())
    }

    @Test
    fun sinServidorMuestraElErrorYReintentar() {
        Anfitrion().use { h -> h.servidor.cerrar(); h.falla(h.direccion) }
    }

    @Test
    fun unErrorHttpNoGuardaNada() {
        Anfitrion().use { h -> h.falla(h.direccion + "/no-existe") }
    }

    @Test
    fun unaRespuestaSinEquipoIdNoGuardaNada() {
        MockWebServer().use { otro ->
            otro.enqueue(MockResponse.Builder().body("""{"idPublico":"111 222 333"}""").build())
            otro.start()
            Anfitrion().use { h -> h.falla(otro.url("/").toString()) }
        }
    }

    @Test
    fun registraYPideUnaContrasenaNueva() {
        Anfitrion().use { h ->
            h.abrir()
            assertTrue(h.hasta { h.muestra("ID del equipo") && h.sistema.servicio(SesionService::class.java) != null })
            val id = h.valor("ID del equipo")
            val clave = h.valor("Contraseña")
            assertTrue(clave, clave.matches(Regex("[ABCDEFGHJKMNPQRSTUVWXYZ23456789]{6}")))
            val equipo = h.servidor.equipo(h.guardado()["equipoId"] as String)!!
            assertEquals(id, equipo.idPublico)
            assertTrue(h.servidor.contrasenaValida(equipo, clave))

            h.tocar("Generar una contraseña nueva")
            assertTrue(h.hasta { h.muestra("ID del equipo") && h.valor("Contraseña") != clave })
            val nueva = h.valor("Contraseña")
            assertEquals(id, h.valor("ID del equipo"))
            assertNotEquals(clave, nueva)
            assertTrue(h.servidor.contrasenaValida(equipo, nueva))
            assertTrue(!h.servidor.contrasenaValida(equipo, clave))
        }
    }
}
