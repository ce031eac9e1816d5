/*
 * Shows a fixed notice dialog from dialog_sin_internet whose only action, btnAceptar, closes it.
 * Nothing is shown when activity is null. The dialog has no title, keeps the keyboard hidden,
 * spans the full width and uses a transparent window background.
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
import mx.honeymustard.appzounydriver.R

class SinInternet {


    fun mostrarDialogSinInternet(activity: Activity?) {
        //No puede ser null, no podria existir el dialogo en si mismo
        if (activity != null) {
            // Window features are requested before setContentView, as Android requires.
            val dialog = Dialog(activity, android.R.style.Theme_Dialog)
            //quitar el titulo
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

            // Define aquí tu diseño o XML
            dialog.setContentView(R.layout.dialog_sin_internet)

            val btnAceptar = dialog.findViewById<Button>(R.id.btnAceptar)
            btnAceptar.setOnClickListener {
                dialog.dismiss()
            }

            //Mantener el teclado oculto
            dialog.window?.apply {
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            }

            dialog.window?.apply {
                // Full width, with a height that wraps the layout.
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            // Transparency leaves only the layout's background visible.
            dialog.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }


            dialog.show()
        }
    }
}
