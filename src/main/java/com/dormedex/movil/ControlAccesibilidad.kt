package com.dormedex.movil

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.os.Bundle
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Servicio de accesibilidad que el usuario activa una vez: mientras está conectado, ejecuta en el
 * celular los toques, deslizamientos y textos que manda el técnico durante una sesión.
 */
class ControlAccesibilidad : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instancia = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onDestroy() {
        if (instancia === this) instancia = null
        super.onDestroy()
    }

    fun tocar(x: Float, y: Float) = gesto(Path().apply { moveTo(x, y) }, 50)

    fun deslizar(x1: Float, y1: Float, x2: Float, y2: Float, ms: Long) =
        gesto(Path().apply { moveTo(x1, y1); lineTo(x2, y2) }, ms.coerceAtLeast(1))

    private fun gesto(trazo: Path, ms: Long) {
        dispatchGesture(
            GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(trazo, 0, ms)).build(),
            null, null,
        )
    }

    /** Pone el texto en el campo que tiene el foco de entrada. */
    fun escribir(texto: String) {
        val campo = rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: return
        campo.performAction(
            AccessibilityNodeInfo.ACTION_SET_TEXT,
            Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, texto) },
        )
    }

    companion object {
        /** El servicio conectado, o null si el control no está activo. */
        @Volatile var instancia: ControlAccesibilidad? = null

        /** ¿Está activado en los ajustes de accesibilidad del sistema? */
        fun activado(ctx: Context): Boolean {
            val propio = ComponentName(ctx, ControlAccesibilidad::class.java)
            val lista = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            return lista.split(':').any { ComponentName.unflattenFromString(it) == propio }
        }

        fun abrirAjustes(ctx: Context) {
            ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
