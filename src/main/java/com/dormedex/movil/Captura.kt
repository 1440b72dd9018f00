package com.dormedex.movil

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import java.io.ByteArrayOutputStream

/**
 * Captura la pantalla proyectada: un ImageReader (RGBA_8888) es la superficie de una pantalla
 * virtual en espejo; cada imagen que llega se convierte en JPEG y se entrega a [alCuadro].
 */
class Captura(mp: MediaProjection, ancho: Int, alto: Int, densidad: Int, handler: Handler) {

    /** Recibe cada cuadro en JPEG; lo pone la [Sesion] que transmite. */
    @Volatile var alCuadro: ((ByteArray) -> Unit)? = null

    private val lector = ImageReader.newInstance(ancho, alto, PixelFormat.RGBA_8888, 2)
    private val pantalla: VirtualDisplay

    init {
        lector.setOnImageAvailableListener({ r ->
            val img = r.acquireNextImage() ?: return@setOnImageAvailableListener
            try {
                val destino = alCuadro
                if (destino != null) destino(jpeg(img))
            } finally { img.close() }
        }, handler)
        pantalla = mp.createVirtualDisplay(
            "soporte", ancho, alto, densidad, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            lector.surface, null, handler,
        )
    }

    private fun jpeg(img: Image): ByteArray {
        val plano = img.planes[0]
        // Cada fila puede traer relleno: el bitmap se arma con el ancho de fila y luego se recorta.
        val anchoFila = plano.rowStride / plano.pixelStride
        val bmp = Bitmap.createBitmap(anchoFila, img.height, Bitmap.Config.ARGB_8888)
        bmp.copyPixelsFromBuffer(plano.buffer)
        val visible = if (anchoFila == img.width) bmp else Bitmap.createBitmap(bmp, 0, 0, img.width, img.height)
        val salida = ByteArrayOutputStream()
        visible.compress(Bitmap.CompressFormat.JPEG, 70, salida)
        return salida.toByteArray()
    }

    fun cerrar() {
        alCuadro = null
        pantalla.release()
        lector.close()
    }
}
