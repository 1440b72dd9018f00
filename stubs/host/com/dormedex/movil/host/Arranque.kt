// The start: runs the app in its host, Robolectric, against the support server stand-in on
// 127.0.0.1 (port from the setting soporte.puerto, default 8090). It plays the host's part (the
// system, the user accepting the capture dialog and switching control on, the compositor), prints
// the screen's texts whenever they change, and runs until it is stopped (Ctrl-C).
// Run it with the README's start command; it is no test and the test run leaves it out.
package com.dormedex.movil.host

import com.dormedex.movil.ControlAccesibilidad
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test
    fun arrancar() {
        Anfitrion(Integer.getInteger("soporte.puerto", 8090)).use { h ->
            println("Servidor de soporte (stand-in): ${h.direccion}")
            println("Técnico: POST ${h.direccion}/tecnico/conectar {\"idPublico\":…,\"contrasena\":…}, " +
                "GET ${h.direccion}/tecnico/cuadro?sesionId=…, POST ${h.direccion}/tecnico/control?sesionId=…")
            h.abrir()
            h.sistema.activarAccesibilidad(ControlAccesibilidad::class.java)
            var antes = emptyList<String>()
            var reloj = System.currentTimeMillis()
            var ultimoCuadro = 0L
            while (true) {
                val ahora = System.currentTimeMillis()
                h.paso(ahora - reloj)
                reloj = ahora
                if (ahora - ultimoCuadro >= 500) { h.sistema.componer(h.actividad!!); ultimoCuadro = ahora }
                val textos = h.textos()
                if (textos != antes) {
                    println("── pantalla ──")
                    textos.forEach { println("  $it") }
                    antes = textos
                }
                Thread.sleep(50)
            }
        }
    }
}
