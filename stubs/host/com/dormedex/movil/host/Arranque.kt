// The start: runs the app in its host, Robolectric, against the support server stand-in on
// 127.0.0.1 (port from the setting soporte.puerto, default 8090). It plays the host's part (the
// system, the user accepting the capture dialog and switching control on, the compositor), prints
// the screen's texts whenever they change, and runs until it is stopped (Ctrl-C).
// Run it with the README's start command; it is no test and the test run leaves it out.
package com.dormedex.movil.host

import com.dormedex.movil.ControlAccesibilidad
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test
    fun arrancar() {
        Anfitrion(Integer.getInteger("soporte.puerto", 8090)).use { h ->
            println("Servidor de soporte (stand-in): ${h.direccion}")
            println("Técnico: POST ${h.direccion}/tecnico/conectar {\"idPublico\":…,\"contrasena\":…}, " +
                "GET ${h.direccion}/tecnico/cuadro?sesionId=…, POST ${h.direccion}/tecnico/control?sesionId=…")
            h.abrir()
            val control = h.sistema.activarAccesibilidad(ControlAccesibilidad::class.java)
            val gestos = shadowOf(control).gesturesDispatched
            val campo = shadowOf(h.sistema.ventanaConCampo(control)).performedActionsWithArgs
            var vistos = 0
            var escritos = 0
            var antes = emptyList<String>()
            var reloj = System.currentTimeMillis()
            var ultimoCuadro = 0L
            while (true) {
                val ahora = System.currentTimeMillis()
                h.paso(ahora - reloj)
                reloj = ahora
                if (ahora - ultimoCuadro >= 500) { h.sistema.componer(h.actividad!!); ultimoCuadro = ahora }
                while (vistos < gestos.size) {
                    val trazo = gestos[vistos++].description().getStroke(0)
                    val b = android.graphics.RectF().also { trazo.path.computeBounds(it, true) }
                    println("El teléfono recibió un gesto: $b en ${trazo.duration} ms")
                }
                while (escritos < campo.size) println("El campo con foco recibió el texto: " +
                    campo[escritos++].second?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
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
