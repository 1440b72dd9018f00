// Stand-in for the parts of the phone's system that Robolectric does not play: it starts and stops
// the services that the app starts (one instance per service, as Android does), answers the
// system's screen-capture dialog with a projection token from a projection-service stand-in that
// can also stop it, composites the activity's window into the virtual display's surface so that
// frames flow, and plays the user switching the accessibility service on.
package com.dormedex.movil.host

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.IAccessibilityServiceConnection
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.hardware.display.DisplayManagerGlobal
import android.hardware.display.IDisplayManager
import android.hardware.display.VirtualDisplayConfig
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.provider.Settings
import android.view.Surface
import android.view.accessibility.AccessibilityInteractionClient
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.IAccessibilityInteractionConnectionCallback
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class Sistema(private val app: Application) {

    private val servicios = LinkedHashMap<String, ServiceController<out Service>>()
    private var arranques = 0

    /** Respuesta del usuario al cartel de captura: true acepta, false lo rechaza, null lo deja abierto. */
    @Volatile var aceptarCaptura: Boolean? = true
    /** Cuántas veces se abrió el cartel de captura. */
    var cartelesCaptura = 0
        private set
    /** La proyección que el sistema concedió por última vez. */
    var proyeccion: Proyeccion? = null
        private set
    /** Superficie de la pantalla virtual abierta, donde compone el compositor. */
    @Volatile var superficie: Surface? = null
        private set

    private val componenteCaptura: ComponentName? =
        app.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent().component

    init { instalarCompositor() }

    @Suppress("UNCHECKED_CAST")
    fun <T : Service> servicio(cls: Class<T>): T? = servicios[cls.name]?.get() as T?

    /** Un paso del sistema: arranca y detiene servicios y contesta el cartel de captura. */
    fun paso(actividad: Activity?) {
        val sh = shadowOf(app)
        while (true) {
            val intent = sh.nextStartedService ?: break
            val nombre = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val ctl = servicios.getOrPut(nombre) {
                Robolectric.buildService(Class.forName(nombre) as Class<Service>, intent).create()
            }
            ctl.get().onStartCommand(intent, 0, ++arranques)
        }
        while (true) {
            val intent = sh.nextStoppedService ?: break
            servicios.remove(intent.component!!.className)?.destroy()
        }
        val parados = servicios.filterValues { shadowOf(it.get()).isStoppedBySelf }
        parados.forEach { (nombre, ctl) -> servicios.remove(nombre); ctl.destroy() }
        if (actividad != null) contestarCaptura(actividad)
    }

    private fun contestarCaptura(actividad: Activity) {
        val sa = shadowOf(actividad)
        val pedido = sa.peekNextStartedActivityForResult() ?: return
        if (pedido.intent.component != componenteCaptura) return
        val acepta = aceptarCaptura ?: return
        sa.nextStartedActivityForResult
        cartelesCaptura++
        if (acepta) {
            val p = Proyeccion().also { proyeccion = it }
            val datos = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, p.token) })
            sa.receiveResult(pedido.intent, Activity.RESULT_OK, datos)
        } else {
            sa.receiveResult(pedido.intent, Activity.RESULT_CANCELED, null)
        }
    }

    /** Servicio de proyección del sistema: un token que MediaProjectionManager acepta y que puede detenerse. */
    class Proyeccion {
        val token = Binder()
        @Volatile private var aviso: IMediaProjectionCallback? = null

        init {
            val impl = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, args ->
                when (m.name) {
                    "start" -> { aviso = args[0] as IMediaProjectionCallback; null }
                    "stop" -> { val a = aviso; aviso = null; a?.onStop(); null }
                    "asBinder" -> token
                    "isValid", "canProjectVideo" -> true
                    else -> porDefecto(m)
                }
            } as IMediaProjection
            token.attachInterface(impl, "android.media.projection.IMediaProjection")
        }

        /** El sistema (o el usuario desde la notificación) detiene la proyección. */
        fun detener() = (token.queryLocalInterface("android.media.projection.IMediaProjection") as IMediaProjection).stop()
    }

    /** Anota la superficie de cada pantalla virtual que se crea; lo demás sigue en Robolectric. */
    private fun instalarCompositor() {
        val global = DisplayManagerGlobal.getInstance()
        val campo = DisplayManagerGlobal::class.java.getDeclaredField("mDm").apply { isAccessible = true }
        val original = campo.get(global) as IDisplayManager
        campo.set(global, Proxy.newProxyInstance(IDisplayManager::class.java.classLoader, arrayOf(IDisplayManager::class.java)) { _, m, args ->
            when (m.name) {
                "createVirtualDisplay" -> { superficie = (args[0] as VirtualDisplayConfig).surface; 0 }
                "releaseVirtualDisplay" -> { superficie = null; null }
                "setVirtualDisplaySurface" -> { superficie = args[1] as Surface?; null }
                else -> try { m.invoke(original, *(args ?: emptyArray())) } catch (e: InvocationTargetException) { throw e.targetException }
            }
        })
    }

    /** El compositor: dibuja la ventana de la actividad en la pantalla virtual, un cuadro. */
    fun componer(actividad: Activity) {
        val s = superficie ?: return
        val lienzo = s.lockHardwareCanvas()
        try { actividad.window.decorView.draw(lienzo) } finally { s.unlockCanvasAndPost(lienzo) }
    }

    /** El usuario activa el servicio de accesibilidad en los ajustes; el sistema lo conecta. */
    fun <T : AccessibilityService> activarAccesibilidad(cls: Class<T>): T {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, ComponentName(app, cls).flattenToString())
        val servicio = Robolectric.buildService(cls).create().get()
        shadowOf(servicio).setCanDispatchGestures(true)
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(servicio)
        return servicio
    }

    /**
     * La ventana activa que ve el servicio de accesibilidad, con un campo de texto que tiene el foco
     * de entrada; el sistema lo entrega por la conexión del servicio cuando éste lo busca.
     */
    fun ventanaConCampo(servicio: AccessibilityService): AccessibilityNodeInfo {
        val campo = AccessibilityNodeInfo.obtain().apply { isEditable = true; isFocused = true }
        val conexion = Proxy.newProxyInstance(IAccessibilityServiceConnection::class.java.classLoader,
            arrayOf(IAccessibilityServiceConnection::class.java)) { _, m, args ->
            if (m.name == "findFocus") {
                (args[4] as IAccessibilityInteractionConnectionCallback).setFindAccessibilityNodeInfoResult(campo, args[3] as Int)
                arrayOf<String>()
            } else porDefecto(m)
        } as IAccessibilityServiceConnection
        AccessibilityInteractionClient.addConnection(CONEXION, conexion, false)
        val raiz = AccessibilityNodeInfo.obtain().apply { setConnectionId(CONEXION); setSourceNodeId(1L, 1); setSealed(true) }
        shadowOf(servicio).setRootInActiveWindow(raiz)
        return campo
    }

    companion object {
        private const val CONEXION = 7
        private fun porDefecto(m: Method): Any? = when (m.returnType) {
            java.lang.Boolean.TYPE -> false
            java.lang.Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            else -> null
        }
    }
}
