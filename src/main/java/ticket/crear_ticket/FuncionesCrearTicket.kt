/*
 * Shows the result of a ticket submission as a full-width dialog with no title over the given
 * activity. The status code picks the message and the icon. In either case the accept button
 * finishes the activity, so this dialog is the last step of the ticket screen. A null activity
 * shows nothing.
 */
package ticket.crear_ticket

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import mx.honeymustard.appzounydriver.R

class FuncionesCrearTicket {

    /**
     * guardado is the status from the server, or 0 when the call failed; only 1 counts as saved.
     */
    fun mostrarDialogo(guardado :Int,activity: Activity?) {

        if(activity!=null) {
            val dialog = Dialog(activity, android.R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.layout_confirmacion)

            val imgStatus = dialog.findViewById<ImageView>(R.id.imgStatus)
            val lblTextoTicket = dialog.findViewById<TextView>(R.id.lblTextoTicket)
            val btnAceptar = dialog.findViewById<Button>(R.id.btnAceptar)
            Log.e("acaray",guardado.toString())
            if (guardado==1) {
                lblTextoTicket.text = "Su solicitud ha sido enviada, en breve te daremos seguimiento"
                imgStatus.setImageDrawable(activity.applicationContext.resources.getDrawable(R.drawable.icn_check_ok))
            } else {
                lblTextoTicket.text = "Ocurrió un error. Favor de intentarlo más tarde"
                imgStatus.setImageDrawable(activity.applicationContext.resources.getDrawable(R.drawable.icn_alerta))
            }

            // On accept the activity is finished, not just the dialog closed, so the user leaves
            // the ticket form after both success and failure.
            btnAceptar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    activity.finish()
                }
            })
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            // Removes the theme's window background so that only the inflated layout draws.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }
    }
}
