// The host that runs the app under Robolectric, for the tests and the start alike: a fresh Android
// keystore stand-in, the support server stand-in on 127.0.0.1, the three settings pointed at it,
// the system stand-in, and the main looper driven in step with real time.
package com.dormedex.movil.host

import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dormedex.movil.SesionService
import com.dormedex.movil.SoporteActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class Anfitrion(puerto: Int = 0) : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()!!
    val servidor = ServidorSoporte()
    val direccion: String
    val sistema: Sistema
    var actividad: SoporteActivity? = null
        private set

    init {
        AlmacenClaves.instalar()
        direccion = servidor.iniciar(puerto)
        System.setProperty("soporte.servidor", direccion)
        System.setProperty("soporte.relay", direccion)
        System.setProperty("soporte.servidorPub", servidor.clavePublica)
        sistema = Sistema(app)
    }

    /** Cada texto que la pantalla mostró, en orden. */
    val historial: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf<String>())
    /** Se llama con cada texto nuevo de la pantalla. */
    var alCambiar: ((String) -> Unit)? = null

    /** El usuario abre la app desde el lanzador. */
    fun abrir(): SoporteActivity {
        val controlador = Robolectric.buildActivity(SoporteActivity::class.java).create().also { this.controlador = it }
        val a = controlador.get()
        actividad = a
        fun observar(v: View) {
            if (v is TextView) v.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) { historial += s.toString(); alCambiar?.invoke(s.toString()) }
            })
            if (v is ViewGroup) for (i in 0 until v.childCount) observar(v.getChildAt(i))
        }
        observar(a.window.decorView)
        controlador.start().postCreate(null).resume().visible()
        return a
    }

    private var controlador: ActivityController<SoporteActivity>? = null

    /** El usuario vuelve a la app desde otra pantalla (los ajustes). */
    fun volver() { controlador!!.pause().resume() }

    fun vio(texto: String) = historial.any { it.contains(texto) }

    /** Deja correr el celular `ms` milisegundos de su reloj. */
    fun paso(ms: Long = 0) {
        val principal = shadowOf(Looper.getMainLooper())
        if (ms > 0) principal.idleFor(Duration.ofMillis(ms)) else principal.idle()
        sistema.paso(actividad)
        principal.idle()
    }

    /** Corre hasta que se cumpla la condición, a lo sumo `segundos` de tiempo real. */
    fun hasta(segundos: Long = 20, condicion: () -> Boolean): Boolean {
        val fin = System.nanoTime() + segundos * 1_000_000_000
        while (System.nanoTime() < fin) {
            paso()
            if (condicion()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** Los textos visibles de la pantalla, en orden. */
    fun textos(): List<String> {
        val salida = mutableListOf<String>()
        fun recorrer(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) salida += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) recorrer(v.getChildAt(i))
        }
        actividad?.let { recorrer(it.window.decorView) }
        return salida
    }

    /** El usuario toca el botón visible que dice `texto`. */
    fun tocar(texto: String) {
        val vistas = ArrayList<View>()
        actividad!!.window.decorView.findViewsWithText(vistas, texto, View.FIND_VIEWS_WITH_TEXT)
        vistas.single { it.isShown }.performClick()
    }

    fun muestra(texto: String) = textos().any { it.contains(texto) }

    override fun close() {
        SesionService.detener(app)
        sistema.paso(actividad)
        servidor.cerrar()
        listOf("soporte.servidor", "soporte.relay", "soporte.servidorPub").forEach { System.clearProperty(it) }
    }
}
