/*
 * Builds and shows a short toast whose custom view is a horizontal row: the given icon, then white
 * text, on a rounded, mostly opaque dark background.
 */
package utilerias

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/** Toast con un icono a la izquierda del texto (p. ej. ONLINE / OFFLINE). */
object MyToast {

    fun show(context: Context, text: String, iconRes: Int) {
        // Sizes are given in dp and converted to pixels with the screen density. At density 2.0,
        // the 12 dp margin becomes 24 px and the 24 dp corner radius becomes 48 px.
        val densidad = context.resources.displayMetrics.density
        val margen = (12 * densidad).toInt()

        val icono = ImageView(context)
        icono.setImageResource(iconRes)

        val texto = TextView(context)
        texto.text = text
        texto.setTextColor(Color.WHITE)
        texto.textSize = 16f
        // Only the text gets left padding, so the margin falls between the icon and the text.
        texto.setPadding(margen, 0, 0, 0)

        val fondo = GradientDrawable()
        fondo.setColor(Color.argb(220, 40, 40, 40))
        fondo.cornerRadius = 24 * densidad

        val vista = LinearLayout(context)
        vista.orientation = LinearLayout.HORIZONTAL
        vista.gravity = Gravity.CENTER_VERTICAL
        vista.setPadding(margen, margen, margen * 2, margen)
        vista.background = fondo
        vista.addView(icono)
        vista.addView(texto)

        val toast = Toast(context)
        toast.duration = Toast.LENGTH_SHORT
        toast.view = vista
        toast.show()
    }
}
