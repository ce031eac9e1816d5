/*
 * Shows a per-vehicle options menu for the signed-in driver and carries out the chosen action:
 * opening the vehicle's info or documents screen, marking it as the default, or deleting it after
 * a confirmation. mostrarMenu builds the menu dialog, and each label dismisses it before acting.
 * The default and delete actions go through private helpers that write to the vehicle's Firestore
 * document under the current user's uid, using collection names taken from CommonClass. After a
 * successful default change, or after deleting a vehicle flagged as default, the code unchecks the
 * switchActivo held by CajonActivity and calls eliminarConductorDisponible. Write failures are
 * logged and shown as a toast.
 */
package autos.listado_autos

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import cajon.CajonActivity
import zenrania.FuncionesDocumentoConductor
import dmax.dialog.SpotsDialog
import modelo.Auto
import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass
import autos.informacion_auto.InformacionVehiculo
import autos.documentos_auto.DocumentacionVehiculo

class FuncionesListadoAutos {

    /**
     * Does nothing when activity is null. The activity owns the dialogs and starts the screens,
     * while context is only used to build the Intents.
     */
    fun mostrarMenu(activity: Activity?, context: Context, auto: Auto) {
        if (activity != null) {
            val dialog = Dialog(activity, android.R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.layout_menu_auto)

            val lblVerInfo = dialog.findViewById(R.id.lblVerInfo) as TextView
            val lblVerDocumentacion = dialog.findViewById(R.id.lblVerDocumentacion) as TextView
            val lblPredeterminado = dialog.findViewById(R.id.lblPredeterminado) as TextView
            val lblCancelar = dialog.findViewById(R.id.lblCancelar) as TextView
            val lblEliminar = dialog.findViewById(R.id.lblEliminar) as TextView

            lblVerInfo.setOnClickListener{
                dialog.dismiss()
                // The Auto travels under the extra key "auto", so InformacionVehiculo must read it
                // back with that same key.
                activity.startActivity(
                    Intent(context, InformacionVehiculo::class.java)
                        .putExtra("auto", auto)
                )
            }
            lblVerDocumentacion.setOnClickListener{
                dialog.dismiss()
                // Uses the same "auto" key as the info screen, so both target screens read the
                // vehicle the same way.
                activity.startActivity(
                    Intent(context, DocumentacionVehiculo::class.java)
                        .putExtra("auto", auto)
                )
            }
            lblEliminar.setOnClickListener{
                dialog.dismiss()
                mostrarEliminarAuto(activity, auto)
            }
            lblPredeterminado.setOnClickListener{
                dialog.dismiss()
                // Only the document id is passed, so the default change does not depend on the
                // other fields of the Auto.
                establecerAutoPredeterminado(activity, auto.documentId)
            }
            lblCancelar.setOnClickListener{
                dialog.dismiss()
            }
            // Hides the keyboard, stretches the dialog to full width and clears the window
            // background so the layout's own background shows instead.
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }
    }

    /**
     * Does nothing, with no message, when no user is signed in. It only sets "predeterminado" to
     * true on this one document and does not touch the flags on the driver's other vehicles.
     */
    private fun establecerAutoPredeterminado(activity: Activity, documentId: String) {
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        if (currentUser != null) {

            // The progress dialog is shown before the write and dismissed in both the success and
            // failure listeners, so it never stays open after the write ends.
            val spotsDialog = SpotsDialog(activity)
            spotsDialog.show()
            spotsDialog.setMessage("Espere un momento...")

            // The path is CONDUCTORES, then the user's uid, then AUTOS, then documentId. A new
            // CommonClass is created just to read each collection name.
            val docAuto = FirebaseFirestore.getInstance()
                .collection(CommonClass().CONDUCTORES)
                .document(currentUser.uid)
                .collection(CommonClass().AUTOS)
                .document(documentId)

            docAuto
                .update("predeterminado", true)
                .addOnSuccessListener {
                    spotsDialog.dismiss()
                    Log.e("predeterminado", "predeterminado predeterminado")
                    // After a default change the switch is turned off and
                    // eliminarConductorDisponible is called, so the driver must switch back on
                    // with the new vehicle.
                    CajonActivity.switchActivo.isChecked = false
                    FuncionesDocumentoConductor().eliminarConductorDisponible()
                }
                .addOnFailureListener { e ->
                    Log.e("predeterminado", "Error updating document", e)
                    spotsDialog.dismiss()
                    Toast.makeText(activity, "No se pudo cambiar el auto predeterminado, intenta de nuevo", Toast.LENGTH_SHORT).show()
                }

        }
    }

    /**
     * Reuses the document-deletion layout and replaces its text. Only the delete button goes on to
     * eliminarAuto, while cancel just closes the dialog.
     */
    private fun mostrarEliminarAuto(activity: Activity, auto: Auto) {
        val dialogEliminarAuto = Dialog(activity, android.R.style.Theme_Dialog)
        dialogEliminarAuto.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogEliminarAuto.setContentView(R.layout.layout_eliminar_documento)

        val btnEliminar = dialogEliminarAuto.findViewById(R.id.btnEliminar) as Button
        val btnCancelar = dialogEliminarAuto.findViewById<TextView>(R.id.btnCancelar)
        val lblTexto = dialogEliminarAuto.findViewById<TextView>(R.id.lblTexto)

        lblTexto.text = "Estás seguro que deseas eliminar este vehículo."

        btnCancelar.setOnClickListener{
            dialogEliminarAuto.dismiss()
        }

        btnEliminar.setOnClickListener{
            dialogEliminarAuto.dismiss()
            eliminarAuto(activity, auto)
        }

        dialogEliminarAuto.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialogEliminarAuto.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialogEliminarAuto.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogEliminarAuto.show()
    }

    /**
     * Skips silently when no user is signed in, and shows no progress dialog while the delete
     * runs.
     */
    private fun eliminarAuto(activity: Activity, auto: Auto) {
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        if (currentUser != null){
            val db = FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES)
            db.document(currentUser.uid)
                .collection(CommonClass().AUTOS)
                .document(auto.documentId)
                .delete()
                .addOnSuccessListener {
                    Log.e("OK", "DocumentSnapshot successfully deleted! eLIMINAR AUTO DEL LUSTASDSFASDFI 2")
                    // Reads the predeterminado flag from the Auto held in memory since the menu
                    // opened, not from the deleted document. The switch is turned off only when
                    // that flag is true.
                    if (auto.predeterminado){
                        CajonActivity.switchActivo.isChecked = false
                        FuncionesDocumentoConductor().eliminarConductorDisponible()
                    }
                }
                .addOnFailureListener { e ->
                    Log.e("ERROR", "Error deleting document", e)
                    Toast.makeText(activity, "No se pudo eliminar el vehículo, intenta de nuevo", Toast.LENGTH_SHORT).show()
                }
        }
    }
}
