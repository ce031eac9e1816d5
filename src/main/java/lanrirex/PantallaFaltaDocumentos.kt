/*
 * Shows a dialog telling a driver which requirements keep them from working, with one button to go
 * fix one of them. A first pass over the Driver appends a message for each failed check, and a
 * second pass picks the button's label and target Intent, where later checks overwrite earlier
 * ones. The caller's Activity hosts the dialog and starts the next screen, and nothing is kept
 * between calls.
 */
package lanrirex

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import autos.documentos_auto.DocumentacionVehiculo
import autos.listado_autos.ListadoVehiculos
import modelo.Auto
import modelo.Driver
import mx.honeymustard.appzounydriver.R
import perfil.Perfil
import zenrania.DocumentosConductor

class PantallaFaltaDocumentos {

    fun mostrarDocumentosFaltantes(activity: Activity, driver: Driver) {
        val dialog = Dialog(activity, android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_falta_documentos)
        val lblMensaje = dialog.findViewById<TextView>(R.id.lblMensaje)
        val btnIrAutos = dialog.findViewById<View>(R.id.btnIrAutos) as Button
        // Each failed check appends to the text already in the layout, so several messages can
        // show at once, in the order personal documents, car, profile photo.
        if (!driver.zenrania) {
            lblMensaje.append("La documentación personal debe estar completa.")
        }
        if (driver.auto_predeterminado != null) {
            // A default car id of five characters or fewer counts the same as none, so an id like
            // "abc" asks the driver to pick a car.
            if (driver.auto_predeterminado!!.length > 5) {
                if (!driver.documentos_auto) {
                    lblMensaje.append("\nLa documentación del Auto debe estar completa.")
                }
            } else {
                lblMensaje.append("\nSelecciona un auto como predeterminado.\n")
            }
        } else {
            lblMensaje.append("\nSelecciona un auto como predeterminado.\n")
        }
        if (driver.foto_perfil == null) {
            lblMensaje.append("Debes tener foto de perfil para poder trabajar.")
        }

        // The button closes the dialog and opens the screen named on it
        var intent: Intent? = null
        // Because each later block replaces label and intent, the button's priority rises from car
        // to personal documents to profile photo; a driver missing both personal documents and a
        // photo is sent to Perfil.
        if (driver.auto_predeterminado != null) {
            if (driver.auto_predeterminado!!.length > 5) {
                if (!driver.documentos_auto) {
                    btnIrAutos.text = "Documentación del auto"
                    intent = Intent(activity, DocumentacionVehiculo::class.java)
                    // The Auto handed to the documents screen carries only the default car's id
                    // and is marked as default.
                    intent.putExtra("auto", Auto().apply { documentId = driver.auto_predeterminado!!; predeterminado = true })
                }
            } else {
                btnIrAutos.text = "Seleccionar un auto"
                intent = Intent(activity, ListadoVehiculos::class.java)
            }
        } else {
            btnIrAutos.text = "Seleccionar un auto"
            intent = Intent(activity, ListadoVehiculos::class.java)
        }

        if (!driver.zenrania) {
            btnIrAutos.text = "Documentación personal"
            intent = Intent(activity, DocumentosConductor::class.java)
        }

        if (driver.foto_perfil == null) {
            btnIrAutos.text = "Perfil"
            intent = Intent(activity, Perfil::class.java)
        }
        // If every check passed, intent stays null and a click only closes the dialog.
        btnIrAutos.setOnClickListener {
            dialog.dismiss()
            intent?.let { activity.startActivity(it) }
        }
        // Full width, wrapped height and a transparent window background let the layout draw its
        // own shape, with the keyboard kept hidden.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }
}
