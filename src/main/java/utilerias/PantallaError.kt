/*
 * Shows a modal error dialog built from layout_error_tarjeta_cte. It has a fixed "Error" title,
 * the given message and a btnAceptar button whose only action is to dismiss it.
 */
package utilerias

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import mx.honeymustard.appzounydriver.R

class PantallaError {

    /** Diálogo de error con el mensaje y un botón Aceptar que lo cierra. */
    fun mostrarDialogoError(activity: Activity, mensaje: String) {
        // No dialog is built for an activity that is already finishing.
        if (activity.isFinishing) return
        val dialog = Dialog(activity, android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_error_tarjeta_cte)

        dialog.findViewById<TextView>(R.id.lblError).text = "Error"
        dialog.findViewById<TextView>(R.id.lblMensaje).text = mensaje
        dialog.findViewById<Button>(R.id.btnAceptar).setOnClickListener {
            dialog.dismiss()
        }

        // The dialog's window is made full width with its own height. A transparent window
        // background leaves only the layout's own drawing visible. Both calls are skipped if the
        // dialog has no window.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }
}
