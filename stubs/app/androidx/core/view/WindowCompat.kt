// Stand-in for androidx.core's WindowCompat (not served on Maven Central): only the member that
// SoporteActivity calls, handed on to the framework's Window.
package androidx.core.view

import android.view.Window

object WindowCompat {
    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)
    }
}
