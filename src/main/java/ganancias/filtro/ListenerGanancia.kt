/*
 * Callback for a click on a view at a list position.
 */
package ganancias.filtro

import android.view.View

interface ListenerGanancia {
    fun onClick(vista:View, position:Int)
}
