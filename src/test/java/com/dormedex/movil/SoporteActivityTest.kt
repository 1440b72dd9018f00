package com.dormedex.movil

import com.dormedex.movil.host.Anfitrion
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoporteActivityTest {

    @Test
    fun sinServidorMuestraElErrorYReintentar() {
        Anfitrion().use { h ->
            h.servidor.cerrar()
            h.abrir()
            assertTrue(h.muestra("Recibir soporte"))
            assertTrue(h.hasta { h.muestra("No se pudo generar el ID") })
            assertTrue(h.muestra("Reintentar"))
        }
    }

    @Test
    fun registraYQuedaEnLinea() {
        Anfitrion().use { h ->
            h.abrir()
            val ok = h.hasta { h.vio("En línea — listo para recibir soporte") }
            assertTrue(h.textos().toString(), ok)
            println(h.textos())
        }
    }
}
