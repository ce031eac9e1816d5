/*
 * Shows a modal dialog whose title and message text come from the caller, closed by btnAceptar. A
 * null activity shows nothing. The window is set up like the other dialogs: no title, keyboard
 * hidden, full width and a transparent background.
 */
package pantallas

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import mx.honeymustard.appzounydriver.R

class ErrorRealizarPago {

    fun errorTarjetaCliente(activity: Activity?, mensaje: String, titulo : String) {
        //No puede ser null, no podria existir el dialogo en si mismo
        if (activity != null) {
            // The title feature is removed before setContentView, the order Android requires for
            // window features.
            val dialog = Dialog(activity, android.R.style.Theme_Dialog)
            //quitar el titulo
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

            // Define aquí tu diseño o XML
            dialog.setContentView(R.layout.layout_error_tarjeta_cte)

            val btnAceptar = dialog.findViewById<Button>(R.id.btnAceptar)
            val lblError = dialog.findViewById<TextView>(R.id.lblError)
            val lblMensaje = dialog.findViewById<TextView>(R.id.lblMensaje)
            // The parameters arrive message first, then title, so mensaje goes to lblMensaje and
            // titulo to lblError.
            lblMensaje.setText(mensaje)
            lblError.setText(titulo)
            btnAceptar.setOnClickListener {
                dialog.dismiss()
            }
            //Mantener el teclado oculto
            dialog.window?.apply {
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            }

            dialog.window?.apply {
                // Full width, and the height grows with a long mensaje.
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            // Only the layout's own background stays visible.
            dialog.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }


            dialog.show()
        }
    }
}
