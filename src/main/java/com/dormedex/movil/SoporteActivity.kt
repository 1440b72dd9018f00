package com.dormedex.movil

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import kotlin.concurrent.thread

/**
 * Pantalla del ASISTIDO: muestra su ID y su contraseña (para darle el ID al técnico)
 * y le deja compartir la pantalla. Genera el ID y arranca el SesionService para que
 * el técnico lo vea y lo controle.
 */
class SoporteActivity : AppCompatActivity() {

    /**
     * The 0xFF… literals exceed Int.MAX_VALUE, so they are Long. toInt() yields the ARGB Int,
     * negative when alpha is 0xFF, which the color setters expect.
     */
    private val fondo = 0xFF0D0B22.toInt()
    private val violeta = 0xFF7C3AED.toInt()
    private val tenue = 0xFFB9B4D0.toInt()

    private lateinit var progreso: ProgressBar
    private lateinit var estado: TextView
    private lateinit var tarjeta: LinearLayout
    private lateinit var idTexto: TextView
    private lateinit var claveTexto: TextView
    private lateinit var boton: Button
    // Pedir la pantalla solo una vez por sesión: al reconectar no abrir el cartel en
    // bucle; el ASISTIDO toca "Compartir mi pantalla" a mano si necesita rearmarlo.
    private var pantallaActiva = false
    /**
     * This is set before the dialog is auto-opened, so repeated "En línea" messages do not stack
     * capture requests.
     */
    private var pantallaPedida = false
    private lateinit var notaControl: TextView
    private lateinit var botonControl: Button
    private lateinit var botonBateria: Button
    private lateinit var botonCompartir: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        window.statusBarColor = fondo
        window.navigationBarColor = fondo

        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(fondo)
            val p = dp(24)
            setPadding(p, dp(40), p, p)
        }
        raiz.addView(titulo("Recibir soporte"))
        raiz.addView(
            parrafo(
                "Comparta este ID y esta contraseña con la persona que lo va a ayudar. " +
                    "Con eso se conecta a su celular desde InterViewer (Conectar por ID).",
            ),
        )

        progreso = ProgressBar(this).apply { isIndeterminate = true }
        raiz.addView(progreso, lp().apply { topMargin = dp(24) })

        estado = parrafo("Generando su ID…").apply { setTextColor(tenue) }
        raiz.addView(estado)

        // Tarjeta con ID y clave (se muestra cuando ya se generó).
        tarjeta = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            visibility = View.GONE
            background = tarjetaFondo()
            val p = dp(20)
            setPadding(p, p, p, p)
        }
        tarjeta.addView(etiqueta("ID del equipo"))
        idTexto = valorGrande("—")
        tarjeta.addView(idTexto)
        tarjeta.addView(etiqueta("Contraseña").apply { setPadding(0, dp(16), 0, 0) })
        claveTexto = valorGrande("—")
        tarjeta.addView(claveTexto)
        // The card is the only element forced to full width. The other views keep wrap_content
        // from lp().
        raiz.addView(tarjeta, lp().apply { topMargin = dp(24); width = LinearLayout.LayoutParams.MATCH_PARENT })

        botonCompartir = Button(this).apply {
            text = "Compartir mi pantalla"
            isAllCaps = false
            visibility = View.GONE
            setOnClickListener { pedirPantalla() }
        }
        raiz.addView(botonCompartir, lp().apply { topMargin = dp(20) })

        // Instrucción del control remoto: para que el técnico pueda manejar el celular
        // hay que activar el control UNA vez acá.
        notaControl = parrafo(
            "El técnico puede VER su pantalla. Para que además pueda CONTROLARLA " +
                "(tocar, deslizar, escribir), active el control una sola vez:",
        ).apply { setTextColor(tenue); textSize = 13f; visibility = View.GONE }
        raiz.addView(notaControl, lp().apply { topMargin = dp(24); width = LinearLayout.LayoutParams.MATCH_PARENT })
        botonControl = Button(this).apply {
            text = "Activar el control (una vez)"
            isAllCaps = false
            visibility = View.GONE
            // Only the settings screen is opened here. Whether control is enabled is read again in
            // actualizarBotonControl on the next resume.
            setOnClickListener {
                ControlAccesibilidad.abrirAjustes(this@SoporteActivity)
                estado.visibility = View.VISIBLE
                estado.text = "En Accesibilidad busque \"InterViewer\", actívelo y vuelva a esta pantalla."
                estado.setTextColor(tenue)
            }
        }
        raiz.addView(botonControl, lp().apply { topMargin = dp(8) })

        // Android frena apps y el control cuando la pantalla se apaga: se soluciona dejando
        // la app sin esa restricción (un toque). Sin esto, al apagar la pantalla se corta.
        botonBateria = Button(this).apply {
            text = "Evitar que se corte con la pantalla apagada"
            isAllCaps = false
            visibility = View.GONE
            setOnClickListener { pedirBateria() }
        }
        raiz.addView(botonBateria, lp().apply { topMargin = dp(8) })

        boton = Button(this).apply {
            text = "Generar una contraseña nueva"
            isAllCaps = false
            visibility = View.GONE
            setOnClickListener { registrar() }
        }
        raiz.addView(boton, lp().apply { topMargin = dp(12) })

        raiz.addView(
            parrafo(
                "La contraseña es de un solo uso para esta sesión. Nadie puede verla ni " +
                    "conectarse sin que usted se la pase.",
            ).apply { setTextColor(tenue); textSize = 13f },
            lp().apply { topMargin = dp(24) },
        )

        val scroll = ScrollView(this).apply { setBackgroundColor(fondo) }
        scroll.addView(raiz)
        // The ScrollView wraps the column so the content stays reachable on short screens or with
        // large text.
        setContentView(scroll)
        // Registration starts as soon as the layout exists, so the ID is requested without any
        // tap.
        registrar()
    }

    private fun registrar() {
        progreso.visibility = View.VISIBLE
        estado.visibility = View.VISIBLE
        estado.text = "Generando su ID…"
        estado.setTextColor(tenue)
        // The button stays disabled while the worker thread runs, so a second tap cannot start a
        // parallel registration. Both outcomes re-enable it.
        boton.isEnabled = false
        thread {
            try {
                // trim() removes the stray space when either Build field is empty.
                val nombre = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
                val datos = Soporte.registrar(this, nombre, "1.24")
                runOnUiThread {
                    progreso.visibility = View.GONE
                    estado.visibility = View.VISIBLE
                    estado.text = "Conectando…"
                    estado.setTextColor(tenue)
                    idTexto.text = datos.idPublico
                    claveTexto.text = datos.contrasena
                    tarjeta.visibility = View.VISIBLE
                    boton.visibility = View.VISIBLE
                    boton.isEnabled = true
                    boton.text = "Generar una contraseña nueva"
                    // Arrancar el servicio de sesión para que el técnico pueda conectarse.
                    SesionService.iniciar(this)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    progreso.visibility = View.GONE
                    estado.visibility = View.VISIBLE
                    // If the exception has no message, the template prints "(null)".
                    estado.text = "No se pudo generar el ID. Revise la conexión y pruebe de nuevo.\n(${e.message})"
                    estado.setTextColor(0xFFFF8A8A.toInt())
                    boton.visibility = View.VISIBLE
                    boton.isEnabled = true
                    boton.text = "Reintentar"
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Estado en vivo: esperando → técnico conectado → pantalla compartida/perdida.
        // Cuando el servicio pide proyección, abrir el cartel para compartir si la
        // pantalla todavía no está activa.
        SesionService.pedirProyeccion = { runOnUiThread { if (!pantallaActiva) pedirPantalla() } }
        SesionService.escucha = { texto ->
            runOnUiThread {
                // Status messages are ignored until the ID card is shown, so nothing from the
                // service overwrites the "Generando" or error text from registrar().
                if (tarjeta.visibility == View.VISIBLE) {
                    estado.visibility = View.VISIBLE
                    estado.text = texto
                    estado.setTextColor(if (texto.startsWith("En línea")) 0xFF7CE495.toInt() else tenue)
                    // "pantalla lista" means the service holds the projection; "Dejó de compartir"
                    // or "En línea" without it means it was lost, so it can be asked for again.
                    if (texto.startsWith("En línea") || texto.startsWith("Dejó de compartir")) pantallaActiva = texto.contains("pantalla lista")
                    // Técnico conectado: abrir el cartel de compartir sola, una vez.
                    if (texto.startsWith("En línea") && !pantallaActiva && !pantallaPedida) {
                        pantallaPedida = true
                        pedirPantalla()
                    }
                    // El botón de compartir se ve solo con técnico en línea y sin pantalla activa.
                    botonCompartir.visibility =
                        if (texto.startsWith("En línea") && !pantallaActiva) View.VISIBLE else View.GONE
                    actualizarBotonControl()
                }
            }
        }
        // This re-checks on every resume because the user may be coming back from the
        // Accessibility or battery settings opened by the buttons below.
        actualizarBotonControl()
    }

    /** El aviso de "activar el control" solo se ve si todavía no lo tiene activado. */
    private fun actualizarBotonControl() {
        // Before a successful registration, listo is false, so the control and battery hints stay
        // hidden whatever their state.
        val listo = tarjeta.visibility == View.VISIBLE
        val faltan = listo && !ControlAccesibilidad.activado(this)
        botonControl.visibility = if (faltan) View.VISIBLE else View.GONE
        notaControl.visibility = if (faltan) View.VISIBLE else View.GONE
        // El aviso de batería se ve solo si la app sigue con la restricción de batería.
        botonBateria.visibility = if (listo && bateriaRestringida()) View.VISIBLE else View.GONE
    }

    private fun bateriaRestringida(): Boolean {
        val pm = getSystemService(PowerManager::class.java)
        return !pm.isIgnoringBatteryOptimizations(packageName)
    }

    private fun pedirBateria() {
        try {
            startActivity(
                Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:$packageName")),
            )
        } catch (e: Exception) {
            // If no activity handles the direct per-package request, this falls back to the
            // general optimization list. If that is also missing, nothing happens.
            try {
                startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (ignorada: Exception) { /* sin pantalla de ajuste disponible */ }
        }
    }

    override fun onPause() {
        super.onPause()
        // El SesionService sigue vivo en segundo plano; solo se suelta la escucha de UI.
        SesionService.escucha = null
        SesionService.pedirProyeccion = null
    }

    private fun pedirPantalla() {
        // Explicar el cartel ANTES de que aparezca.
        estado.visibility = View.VISIBLE
        estado.text = "En el cartel, elija \"Toda la pantalla\" (no \"una app\") y toque Iniciar."
        estado.setTextColor(tenue)
        val mgr = getSystemService(MediaProjectionManager::class.java)
        // Request code 7 must match the check in onActivityResult, or the result is dropped.
        startActivityForResult(mgr.createScreenCaptureIntent(), 7)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 7) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val metrics = resources.displayMetrics
                // Medir el área de la ventana y capturar a ese tamaño.
                var w = metrics.widthPixels
                var h = metrics.heightPixels
                // On API 30 and above, the current window bounds replace the displayMetrics size.
                // On older versions the displayMetrics values are used as they are.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val b = windowManager.currentWindowMetrics.bounds
                    w = b.width()
                    h = b.height()
                }
                // This is marked active before the result goes to the service, so a later
                // pedirProyeccion callback does not reopen the dialog.
                pantallaActiva = true
                botonCompartir.visibility = View.GONE
                SesionService.compartir(this, resultCode, data, w, h, metrics.densityDpi)
            } else {
                // Clearing the flag lets a later "En línea" message auto-open the dialog again.
                // The button is also shown for a manual retry.
                pantallaPedida = false  // dejó el cartel ⇒ que pueda reintentar a mano
                estado.text = "Para que lo puedan asistir, toque \"Compartir mi pantalla\" y acepte."
                estado.setTextColor(tenue)
                botonCompartir.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The result is truncated, not rounded. For example, dp(24) at density 2.75 gives 66, and
     * dp(1) at density 1.5 gives 1.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    private fun lp() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    )

    private fun titulo(t: String) = TextView(this).apply {
        text = t; setTextColor(Color.WHITE); textSize = 24f
        setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER
    }

    private fun parrafo(t: String) = TextView(this).apply {
        text = t; setTextColor(Color.WHITE); textSize = 15f
        gravity = Gravity.CENTER; setPadding(0, dp(12), 0, 0)
    }

    private fun etiqueta(t: String) = TextView(this).apply {
        text = t; setTextColor(tenue); textSize = 13f; gravity = Gravity.CENTER
    }

    private fun valorGrande(t: String) = TextView(this).apply {
        text = t; setTextColor(Color.WHITE); textSize = 34f
        setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
        letterSpacing = 0.15f; gravity = Gravity.CENTER
    }

    private fun tarjetaFondo() = GradientDrawable().apply {
        setColor(0xFF161335.toInt()); cornerRadius = dp(14).toFloat()
        setStroke(dp(1), violeta)
    }
}
