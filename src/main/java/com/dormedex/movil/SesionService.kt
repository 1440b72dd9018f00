/*
 * Runs a foreground service that keeps a WebSocket link to a support server open and, once the
 * user grants screen capture, streams the screen when a remote session is requested. Intents
 * without extras go to conectar, which must finish a two-way challenge-signature handshake in
 * manejar before the service counts as online. Intents that carry the consent result go to
 * prepararProyeccion. A session request that arrives before consent is kept in sesionIdPendiente
 * and started after consent. The flags cerrado, enLinea and conectando control reconnects and
 * heartbeats, and all status text reaches the UI through escucha on the main thread.
 */
package com.dormedex.movil

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Base64
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Mantiene el celular "en línea" para RECIBIR una ayuda remota desde el panel
 * de InterViewer.
 *
 * La pantalla solo se captura después de que el usuario acepta compartirla
 * (MediaProjection).
 *
 * Dos fases:
 *  1) sin MediaProjection → conecta al servidor y queda en línea.
 *  2) el usuario acepta compartir pantalla → se crea la proyección; a partir de
 *     ahí, si llega un pedido de remoto, se captura y se transmite.
 */
class SesionService : Service() {

  /**
   * The client pings every 25 seconds and has a read timeout of 0, so an idle link is never
   * dropped for lack of reads; liveness depends on pings and the heartbeat.
   */
  private val cliente = OkHttpClient.Builder()
    .pingInterval(25, TimeUnit.SECONDS)
    .readTimeout(0, TimeUnit.MILLISECONDS)
    .build()
  /**
   * Main-thread handler that runs status callbacks, heartbeats, retries and the projection stop
   * callback.
   */
  private val principal = Handler(Looper.getMainLooper())

  private var ws: WebSocket? = null
  private var captura: Captura? = null
  private var sesion: Sesion? = null
  private var proyeccion: MediaProjection? = null
  private var anchoPantalla = 0; private var altoPantalla = 0; private var densidad = 0
  private var hiloCaptura: HandlerThread? = null
  /**
   * Nothing in this class sets cerrado back to false, so once set it blocks conectar, reintentar
   * and programarLatido for the life of this instance.
   */
  @Volatile private var cerrado = false
  @Volatile private var conectando = false
  /**
   * Uptime in milliseconds when the current connection attempt began, used by the 15-second stale
   * check in conectar.
   */
  @Volatile private var conectandoDesde = 0L
  /** Number of the latest connection attempt; the failure of an older, cancelled one is ignored. */
  @Volatile private var intento = 0
  @Volatile private var enLinea = false
  @Volatile private var sesionIdPendiente: String? = null
  /**
   * Challenge sent in "identificar"; the later "bienvenido" must carry a server signature over
   * this exact value, so it must not change between those two messages.
   */
  private var miDesafio = ""
  private var wakeLock: PowerManager.WakeLock? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Fase 1: se llama sin extras (arranque normal del servicio).
    // Fase 2: la activity pasa el resultado del diálogo de consentimiento.
    if (intent != null && intent.hasExtra("resultCode")) {
      prepararProyeccion(intent)
    } else {
      primerPlano(false)
      conectar()
    }
    // START_STICKY lets the system restart the service with a null intent, which takes the
    // no-extras branch and reconnects.
    return START_STICKY
  }

  private fun primerPlano(conPantalla: Boolean) {
    val nm = getSystemService(NotificationManager::class.java)
    if (nm.getNotificationChannel("soporte") == null) nm.createNotificationChannel(
      NotificationChannel("soporte", "Recibir soporte", NotificationManager.IMPORTANCE_LOW)
    )
    val notif = Notification.Builder(this, "soporte")
      .setContentTitle("InterViewer — Recibir soporte")
      .setContentText(if (conPantalla) "Puede compartir su pantalla con un técnico." else "Disponible para que un técnico lo asista.")
      .setSmallIcon(R.mipmap.ic_launcher)
      .setOngoing(true)
      .build()
    // On API 34 and later the foreground type must be declared, and the media projection type is
    // claimed only once consent data is present, so phase one declares data sync alone.
    if (Build.VERSION.SDK_INT >= 34 && conPantalla) {
      startForeground(1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else if (Build.VERSION.SDK_INT >= 34) {
      startForeground(1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      startForeground(1, notif)
    }
  }

  private fun prepararProyeccion(intent: Intent) {
    try {
      anchoPantalla = intent.getIntExtra("ancho", 0)
      altoPantalla = intent.getIntExtra("alto", 0)
      densidad = intent.getIntExtra("densidad", 0)
      val resultCode = intent.getIntExtra("resultCode", 0)
      @Suppress("DEPRECATION")
      val data = intent.getParcelableExtra<Intent>("data")
      primerPlano(true)             // requisito: mediaProjection solo tras el consentimiento
      // The service is promoted to the foreground before this check, so a missing consent result
      // still leaves it a valid foreground service.
      if (data == null) { estado("No se pudo activar la pantalla compartida."); return }
      val mpm = getSystemService(MediaProjectionManager::class.java)
      val mp = mpm.getMediaProjection(resultCode, data)
      // Al detenerse la proyección, cerrar la sesión y liberarla.
      mp.registerCallback(object : MediaProjection.Callback() {
        // Runs on the main handler: it ends any active session, then drops the projection so later
        // requests are stored as pending again.
        override fun onStop() { cerrarSesion(); proyeccion = null; estado("Dejó de compartir la pantalla.") }
      }, principal)
      proyeccion = mp
      if (!enLinea) conectar()      // si el enlace se cayó mientras se concedía, reconectar
      estado("En línea — puede recibir soporte (pantalla lista)")
      // Si ya había un pedido de remoto esperando el consentimiento, arrancarlo ahora.
      val pend = sesionIdPendiente
      // The pending request is cleared before it is replayed; if no device id is available, the
      // request is dropped.
      if (pend != null) {
        sesionIdPendiente = null
        val eid = Soporte.equipoId(this)
        if (eid != null) iniciarSesionRemota(pend, eid)
      }
    } catch (e: Exception) {
      estado("No se pudo activar la pantalla compartida: ${e.message}")
    }
  }

  /**
   * Posted to the main thread; when no listener is registered, the text is discarded.
   */
  private fun estado(texto: String) { principal.post { escucha?.invoke(texto) } }

  /** Refleja el estado de conexión con o sin pantalla compartida lista. */
  private fun emitirEnLinea() = estado(
    if (proyeccion != null) "En línea — puede recibir soporte (pantalla lista)"
    else "En línea — listo para recibir soporte"
  )

  private fun conectar() {
    if (cerrado) return
    // Ya en línea: no montar otro enlace (cada intent sin extras de la activity lo lanzaría).
    if (enLinea) { emitirEnLinea(); return }
    // Guarda con vencimiento: si un intento quedó colgado mucho tiempo, abortarlo y
    // permitir uno nuevo en vez de quedarse en "Conectando…" para siempre.
    if (conectando) {
      // Example: an attempt begins at uptime 100000. At 110000 the gap is 10000 < 15000, so the
      // service only reports status. At 116000 the old socket is cancelled and a new attempt
      // proceeds.
      if (SystemClock.uptimeMillis() - conectandoDesde < 15_000) { estado("Conectando…"); return }
      try { ws?.cancel() } catch (_: Exception) {}
      conectando = false
    }
    val eid = Soporte.equipoId(this)
    // Without a device id the handshake cannot be signed, so the whole service stops.
    if (eid == null) { estado("No registrado."); detenerse(); return }
    val base = relayWs()
    conectando = true
    conectandoDesde = SystemClock.uptimeMillis()
    val este = ++intento
    if (!enLinea) estado("Conectando…")
    val req = Request.Builder().url("$base/agente/ws").build()
    // Listener callbacks run on OkHttp threads, which is why the flags they touch are volatile;
    // both failure and close clear the flags and schedule a retry unless the service is stopping,
    // except the failure of an attempt that a newer one replaced.
    ws = cliente.newWebSocket(req, object : WebSocketListener() {
      override fun onMessage(socket: WebSocket, text: String) {
        // A malformed message or handler error is only reported; the socket stays open.
        try { manejar(socket, eid, JSONObject(text)) } catch (e: Exception) { estado("Error: ${e.message}") }
      }
      override fun onFailure(socket: WebSocket, t: Throwable, response: Response?) {
        if (este != intento) return
        conectando = false
        enLinea = false
        if (!cerrado) { estado("Sin conexión. Reintentando…"); reintentar() }
      }
      override fun onClosed(socket: WebSocket, code: Int, reason: String) {
        conectando = false
        enLinea = false
        if (!cerrado) reintentar()
      }
    })
  }

  private fun manejar(socket: WebSocket, eid: String, m: JSONObject) {
    when (m.optString("tipo")) {
      "hola" -> { // el servidor manda un desafío: firmarlo y enviar uno propio
        // The signed text ties together a fixed prefix, the device id and the server's challenge.
        val firma = Soporte.firmar("interviewer-agente:v1:$eid:${m.optString("desafio")}".toByteArray())
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        miDesafio = Base64.encodeToString(bytes, Base64.NO_WRAP)
        socket.send(JSONObject().put("tipo", "identificar").put("equipoId", eid)
          .put("desafio", miDesafio).put("firma", firma)
          .put("versionAgente", "1.24").put("portatil", false).toString())
      }
      "bienvenido" -> { // autenticar AL servidor antes de fiarse de él
        // The server signs the agent's own challenge under a different prefix, so the agent's
        // signature cannot pass as the server's.
        val ok = Soporte.verificarServidor("interviewer-servidor:v1:$eid:$miDesafio".toByteArray(), m.optString("firma"))
        if (!ok) { estado("No se pudo verificar el servidor."); detenerse(); return }
        conectando = false
        enLinea = true
        emitirEnLinea()
        // The heartbeat starts only after the server is verified.
        programarLatido(socket)
      }
      "rechazado" -> {
        estado("El servidor rechazó la conexión: ${m.optString("motivo")}")
        // A rejection that is not final leaves the socket alone; recovery relies on the close or
        // failure callback.
        if (m.optBoolean("definitivo")) detenerse()
      }
      "iniciarSesion" -> { // pedido de ayuda remota, en el hilo principal como el cierre
        principal.post { iniciarSesionRemota(m.optString("sesionId"), eid) }
      }
    }
  }

  private fun iniciarSesionRemota(sesionId: String, eid: String) {
    val mp = proyeccion
    // optString yields an empty string when the field is missing, so such requests are ignored.
    if (sesionId.isEmpty()) return
    if (mp == null) {
      // Sin pantalla concedida todavía: anotar el pedido y pedirle al usuario conceder.
      sesionIdPendiente = sesionId
      estado("Un técnico se está conectando. Acepte compartir su pantalla.")
      // If no activity has registered the callback, nothing is shown, but the request stays
      // pending.
      principal.post { pedirProyeccion?.invoke() }
      return
    }
    // Any running session is torn down first, so only one capture exists at a time.
    cerrarSesion()
    try {
      val cap = Captura(mp, anchoPantalla, altoPantalla, densidad, Handler(hiloCapturaLooper()))
      captura = cap
      // The close callback posts to the main thread, so teardown runs there whichever thread
      // reports the close.
      val s = Sesion(eid, sesionId, cap,
        onCerrada = { principal.post { cerrarSesion(); estado("En línea — puede recibir soporte (pantalla lista)") } },
        onEstado = { t -> estado(t) })
      s.abrir()
      sesion = s
      mantenerDespierto(true)
    } catch (e: Exception) {
      estado("No se pudo compartir la pantalla: ${e.message}")
    }
  }

  // Wake lock que enciende la pantalla y la mantiene brillante mientras dura la
  // sesión de soporte; se libera al cerrarla.
  @Suppress("DEPRECATION")
  private fun mantenerDespierto(on: Boolean) {
    if (on) {
      // The lock is not reference-counted, so one release frees it however often acquire ran.
      if (wakeLock?.isHeld == true) return
      val pm = getSystemService(PowerManager::class.java)
      // The timeout is 2 × 60 × 60 × 1000 = 7,200,000 ms, after which the lock is released even if
      // the session is still open.
      wakeLock = pm.newWakeLock(
        PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "InterViewer:sesion"
      ).apply { setReferenceCounted(false); acquire(2 * 60 * 60 * 1000L) } // tope de seguridad 2h
    } else {
      try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
      wakeLock = null
    }
  }

  private fun hiloCapturaLooper(): Looper {
    val h = hiloCaptura
    // A new capture thread is started when none exists or the previous one has ended.
    if (h == null || !h.isAlive) {
      val nuevo = HandlerThread("captura").apply { start() }
      hiloCaptura = nuevo
      return nuevo.looper
    }
    return h.looper
  }

  /**
   * Each close is wrapped separately so one failure does not skip the rest; nulling the fields
   * makes repeat calls harmless.
   */
  private fun cerrarSesion() {
    try { sesion?.cerrar() } catch (_: Exception) {}
    try { captura?.cerrar() } catch (_: Exception) {}
    sesion = null; captura = null
    mantenerDespierto(false)
  }

  private fun programarLatido(socket: WebSocket) {
    // Each tick schedules the next, so the chain ends once the service is closed or offline.
    if (cerrado || !enLinea) return   // no latir sobre una sesión ya reemplazada/caída
    principal.postDelayed({
      if (!cerrado && enLinea) {
        try { socket.send(JSONObject().put("tipo", "latido").toString()) } catch (_: Exception) {}
        programarLatido(socket)
      }
    }, 25_000)
  }

  private fun reintentar() {
    if (cerrado) return
    // A fixed 4-second delay, checked again for cerrado when it fires.
    principal.postDelayed({ if (!cerrado) conectar() }, 4_000)
  }

  /**
   * Unlike onDestroy, this also removes the notification and asks the system to stop the service.
   */
  private fun detenerse() {
    cerrado = true
    cerrarSesion()
    try { proyeccion?.stop() } catch (_: Exception) {}
    try { ws?.close(1000, null) } catch (_: Exception) {}
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onDestroy() {
    cerrado = true; cerrarSesion()
    try { proyeccion?.stop() } catch (_: Exception) {}
    try { ws?.close(1000, null) } catch (_: Exception) {}
    // Quits the capture thread after it handles the messages already queued.
    hiloCaptura?.quitSafely()
    super.onDestroy()
  }

  companion object {
    @Volatile var escucha: ((String) -> Unit)? = null
    /** Lo setea la activity para que el servicio pueda solicitar el consentimiento de pantalla. */
    @Volatile var pedirProyeccion: (() -> Unit)? = null

    /** Base WebSocket del relay (setting `soporte.relay`), también para [Sesion]. */
    fun relayWs(): String =
      // Removes a trailing slash and turns http(s) into ws(s), so appending the path gives a single
      // slash.
      System.getProperty("soporte.relay", "https://relay.example")!!.trimEnd('/')
        .replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")

    fun iniciar(ctx: Context) {
      ctx.startForegroundService(Intent(ctx, SesionService::class.java))
    }

    fun compartir(ctx: Context, resultCode: Int, data: Intent, ancho: Int, alto: Int, densidad: Int) {
      val i = Intent(ctx, SesionService::class.java)
        .putExtra("resultCode", resultCode)
        .putExtra("data", data)
        .putExtra("ancho", ancho).putExtra("alto", alto).putExtra("densidad", densidad)
      ctx.startForegroundService(i)
    }

    fun detener(ctx: Context) {
      // The callbacks are cleared before stopping, so later status posts from the service reach no
      // UI.
      escucha = null; pedirProyeccion = null
      ctx.stopService(Intent(ctx, SesionService::class.java))
    }
  }
}
