/*
 * Lets a signed-in driver delete or upload one of their documents, using Firebase Storage for the
 * files and Firestore for the matching records. Deleting goes from a confirmation dialog to
 * eliminarImagen, which removes the stored file, then actualizarRegistro, which clears the record.
 * Uploading goes through subirDocumento, which stores the file, gets its download URL and passes
 * it to actualizarDocumento. Both paths end by unchecking CajonActivity.switchActivo and calling
 * eliminarConductorDisponible. The class keeps no state of its own; each call looks up the
 * Firebase instances and the current user again.
 */
package zenrania

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import cajon.CajonActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage

import dmax.dialog.SpotsDialog

import modelo.DocumentacionConductor

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

class FuncionesDocumentoConductor {

    /**
     * A null activity makes this do nothing. Cancel only closes the dialog, while the confirm
     * button closes it and then starts eliminarImagen.
     */
    fun mostrarEliminar(activity: Activity?, documento: DocumentacionConductor) {
        if (activity != null) {
            val dialog = Dialog(activity, android.R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.layout_eliminar_documento)
            val btnEliminar:Button = dialog.findViewById(R.id.btnEliminar)
            val btnCancelar:TextView = dialog.findViewById(R.id.btnCancelar)
            btnCancelar.setOnClickListener { dialog.dismiss() }
            btnEliminar.setOnClickListener {
                dialog.dismiss()
                eliminarImagen(documento)
            }

            dialog.window?.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            )
            // The dialog fills the screen width and is only as tall as its content. The
            // transparent background leaves only the layout's own drawing visible.
            dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }
    }



    internal fun eliminarImagen(documento: DocumentacionConductor) {

        val firebaseStorage = FirebaseStorage.getInstance()
        // The `!!` throws if urlDocumento is null. getReferenceFromUrl also throws if the value is
        // not a Firebase Storage URL.
        val ref = firebaseStorage.getReferenceFromUrl(documento.urlDocumento!!)
        ref.delete()
                .addOnSuccessListener {
                    // File deleted successfully
                    actualizarRegistro(documento)

                }.addOnFailureListener {
                    // The record is cleared even if the file could not be deleted
                    actualizarRegistro(documento)
                }
    }

    private fun actualizarRegistro(documento: DocumentacionConductor) {
        // The record lives at CONDUCTORES/{uid}/DOCUMENTACION_CONDUCTOR/{DocumentId}. The `!!`
        // throws if no user is signed in.
        val referencia = FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES).document(FirebaseAuth.getInstance().currentUser!!.uid).collection(CommonClass().DOCUMENTACION_CONDUCTOR).document(documento.DocumentId)
        // These are two separate writes. Only the success of the status write continues the chain;
        // the URL write has no listener.
        referencia.update("urlDocumento", "")
        referencia.update("status", 0)
                .addOnSuccessListener {
                    CajonActivity.switchActivo.isChecked = false
                    eliminarConductorDisponible()
                }
    }

    /**
     * This removes the signed-in driver's entry from CONDUCTORESACTIVOS. Success and failure are
     * only logged, so a caller cannot tell which happened.
     */
    fun eliminarConductorDisponible() {
        FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORESACTIVOS).document(FirebaseAuth.getInstance().currentUser!!.uid)
                .delete()
                .addOnSuccessListener { Log.e("Conductor_Eliminado", "DocumentSnapshot successfully deleted! 4") }
                .addOnFailureListener { e -> Log.e("Eliminado_Error", "Error deleting document", e) }
    }

    /**
     * With a null documento nothing happens. Every failure in the upload or URL chain goes to
     * noSubido, which closes the spinner.
     */
    fun subirDocumento(uri: Uri?, activity: Activity, documento: DocumentacionConductor?, formato: String) {
        if (documento != null) {
            try {
                val spotsDialog = SpotsDialog(activity)
                spotsDialog.show()
                spotsDialog.setMessage("Subiendo Documento...")
                // For example, titulo "Licencia", formato ".pdf" and a uri ending in "img1" give
                // the path
                // Conductores/{uid}/{DOCUMENTACION_CONDUCTOR}/{DocumentId}/Licencia.pdf/img1.
                val storageRef = FirebaseStorage.getInstance().reference.child("Conductores")
                        .child(FirebaseAuth.getInstance().currentUser!!.uid).child(CommonClass().DOCUMENTACION_CONDUCTOR).child(documento.DocumentId).child(documento.titulo + formato).child(uri!!.lastPathSegment!!)
                try {
                    storageRef.putFile(uri)
                            .addOnSuccessListener { taskSnapshot ->
                                storageRef.downloadUrl.addOnSuccessListener { uri ->
                                    actualizarDocumento(uri, documento.DocumentId, spotsDialog)
                                }.addOnFailureListener { e -> noSubido(spotsDialog, e) }
                            }
                            .addOnFailureListener { e -> noSubido(spotsDialog, e) }

                } catch (e: Exception) {
                    // This catch handles only exceptions thrown while the upload is being started.
                    // Errors that happen later arrive through the failure listeners instead.
                    spotsDialog.dismiss()
                    Log.e("foto", "error ñeñe $e")
                }
            } catch (e: Exception) {
                // This catches errors raised before the inner try, such as a null uri or no
                // signed-in user, and only logs them.
                Log.e("Error", e.toString())
            }
        }
    }

    /**
     * Setting urlDocumento and status 3 in one update writes both fields together or neither. The
     * spinner is dismissed when the update succeeds or fails.
     */
    internal fun actualizarDocumento(uri: Uri, documentId: String, dialog: AlertDialog) {
        val parametros: MutableMap<String, Any> = HashMap()
        parametros.put("urlDocumento", uri.toString())
        parametros.put("status", 3)
        FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES).document(FirebaseAuth.getInstance().currentUser!!.uid).collection(CommonClass().DOCUMENTACION_CONDUCTOR)
                .document(documentId)
                .update(parametros)
                .addOnSuccessListener {
                    dialog.dismiss()
                    // As after a deletion, any successful upload unchecks the switch and removes
                    // the driver from the active list.
                    CajonActivity.switchActivo.isChecked = false
                    eliminarConductorDisponible()
                }
                .addOnFailureListener { e -> noSubido(dialog, e) }
    }

    /** A failed upload or record update (a driver's or a vehicle's document): the spinner closes and the driver is told. */
    internal fun noSubido(dialog: AlertDialog, e: Exception) {
        Log.e("Error", e.toString())
        dialog.dismiss()
        // The toast uses the dialog's own context, so no separate Activity is needed here.
        Toast.makeText(dialog.context, "No se pudo subir el documento, intenta de nuevo", Toast.LENGTH_SHORT).show()
    }

}
