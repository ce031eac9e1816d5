/*
 * Shows a full-screen, titleless dialog from the dialog_cerrar layout over the given activity,
 * with a transparent background and the soft keyboard kept hidden. It closes on a touch outside or
 * on a tap on the lblNo view.
 */
package login.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import mx.honeymustard.appzounydriver.R

class DialogSesionCerrada {

    /**
     * Builds a new dialog on each call; window!! throws if the dialog has no window.
     */
    fun cerrarSesion(activity: Activity) {
        val dialog = Dialog(activity, android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_cerrar)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        val btnNO: TextView = dialog.findViewById<TextView>(R.id.lblNo)
        btnNO.setOnClickListener(CerrarSesionListener(dialog))
        dialog.show()
    }

    /**
     * Only dismisses the dialog it was given; the clicked view argument is not used.
     */
    private class CerrarSesionListener internal constructor(var dialog: Dialog) :
        View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }
}
