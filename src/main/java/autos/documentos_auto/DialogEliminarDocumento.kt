/*
 * Confirms and carries out removal of one vehicle document. mostrarEliminar stores the document,
 * adapter and car in fields and shows a confirmation dialog. Accepting deletes the file in
 * Firebase Storage by its URL. Whether the deletion succeeds or fails, actualizarRegistro then
 * clears the Firestore record: it empties urlDocumento, resets status to 0, and refreshes the
 * adapter. For the default car, it also switches the driver to unavailable. The fields must be set
 * by mostrarEliminar before the delete callbacks read them.
 */
package autos.documentos_auto

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import cajon.CajonActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

import zenrania.FuncionesDocumentoConductor

import modelo.Auto
import modelo.DocumentosAuto

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

class DialogEliminarDocumento {

    lateinit var documento : DocumentosAuto
    lateinit var adapter : AdapterDocumentacionAuto
    lateinit var auto : Auto

    /**
     * The fields are assigned even when activity is null, but in that case no dialog appears and
     * nothing is deleted.
     */
    fun mostrarEliminar(activity: Activity?, auto: Auto, documento: DocumentosAuto, adapter: AdapterDocumentacionAuto) {
        this.documento = documento
        this.adapter = adapter
        this.auto = auto
        if (activity != null) {
            val dialog = Dialog(activity, android.R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.layout_eliminar_documento)
            val btnAceptar = dialog.findViewById<View>(R.id.btnEliminar) as Button
            val btnCancelar = dialog.findViewById<TextView>(R.id.btnCancelar)
            btnCancelar.setOnClickListener { dialog.dismiss() }
            btnAceptar.setOnClickListener {
                dialog.dismiss()
                // The dialog closes before the asynchronous deletion starts, so no progress is
                // shown to the user.
                eliminarImagen(documento.urlDocumento)
            }
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }
    }

    private fun eliminarImagen(urlDocumento: String?) {
        // A null URL ends the flow here, leaving both the stored file and the Firestore record
        // untouched.
        if (urlDocumento != null) {
            val storage: FirebaseStorage = FirebaseStorage.getInstance()
            val photoRef: StorageReference = storage.getReferenceFromUrl(urlDocumento)
            photoRef.delete().addOnSuccessListener { // File deleted successfully
                Log.e("OK", "onSuccess: deleted file")
                actualizarRegistro()
            }.addOnFailureListener { // Deletion failed; the record is cleared anyway
                Log.e("NE", "onFailure: did not delete file$it")
                actualizarRegistro()
            }
        }
    }

    /**
     * Needs a signed-in user and a documentId. If either is missing, the record is left as it is.
     */
    private fun actualizarRegistro() {
        val user = FirebaseAuth.getInstance().currentUser

        if (user != null) {
            val documentId = documento.documentId
            if (documentId != null) {
                // The path nests the document under the user's driver entry and then the car's
                // documentId, using the collection names held in CommonClass.
                val documentacionDoc = FirebaseFirestore.getInstance()
                    .collection(CommonClass().CONDUCTORES)
                    .document(user.uid)
                    .collection(CommonClass().AUTOS)
                    .document(auto.documentId)
                    .collection(CommonClass().DOCUMENTACION_VEHICULAR)
                    .document(documentId)

                // These are two separate writes. Only the status write has a listener, so the
                // adapter refresh waits on status alone.
                documentacionDoc.update("urlDocumento", "")

                documentacionDoc.update("status", 0).addOnSuccessListener {
                    adapter.notifyDataSetChanged()

                    Log.e("okok", "eliminado")
                }


                // Removing a document from the default car turns off the drawer's availability
                // switch and calls eliminarConductorDisponible, without waiting for the Firestore
                // writes.
                if (auto.predeterminado) {
                    CajonActivity.switchActivo.isChecked = false
                    FuncionesDocumentoConductor().eliminarConductorDisponible()
                }
            }
        }
    }
}
