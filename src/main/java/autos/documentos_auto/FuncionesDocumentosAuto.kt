/*
 * Uploads a chosen file to Firebase Storage as a vehicle document, then stores its download URL in
 * that document's Firestore entry. subirDocumento shows a progress dialog, uploads the file and
 * fetches the download URL. It then passes the URL, the dialog and the user to
 * actualizarDocumento, which writes the entry, closes the dialog and refreshes the adapter. Each
 * asynchronous failure hands the same dialog to noSubido.
 */
package autos.documentos_auto

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.util.Log

import cajon.CajonActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage

import dmax.dialog.SpotsDialog

import zenrania.FuncionesDocumentoConductor

import modelo.Auto
import modelo.DocumentosAuto

import mx.honeymustard.common.CommonClass

class FuncionesDocumentosAuto {
    fun subirDocumento(uri: Uri?, activity: Activity, auto: Auto, documentoseleccionado: DocumentosAuto, adapter: AdapterDocumentacionAuto, formato:String){

        if( uri !=null ){
            var archivo = uri.lastPathSegment
            val auth: FirebaseAuth = FirebaseAuth.getInstance()
            val user: FirebaseUser? = auth.currentUser


            if(user!= null){

                try {

                    var dialog = SpotsDialog(activity).apply {
                        show()
                        setMessage("Subiendo Documento...")
                    }

                    // A vehicle whose predeterminado flag is true first has the activity switch
                    // turned off and eliminarConductorDisponible called, before any upload starts.
                    if(auto.predeterminado == true){
                        CajonActivity.switchActivo.isChecked = false
                        FuncionesDocumentoConductor().eliminarConductorDisponible()
                    }
                    val storage = FirebaseStorage.getInstance()
                    val storageReference = storage.reference
                    val storageChild = storageReference.child("Conductores")
                    val folderChild = storageChild.child(user.uid).child("Documentacion_Auto")
                        .child(auto.documentId).child(documentoseleccionado.titulo + (formato))
                    if (archivo != null) {
                        var fotoRef = folderChild.child(archivo)

                        try {
                            // The download URL is requested only after the upload succeeds, so
                            // actualizarDocumento never runs for a failed upload.
                            fotoRef.putFile(uri).addOnSuccessListener { taskSnapshot ->

                            fotoRef.downloadUrl.addOnSuccessListener {
                                actualizarDocumento(it!!,auto.documentId,documentoseleccionado.documentId, adapter,dialog,user )

                            }.addOnFailureListener { error -> FuncionesDocumentoConductor().noSubido(dialog, error) }

                        }.addOnFailureListener { error -> FuncionesDocumentoConductor().noSubido(dialog, error) }
                        } catch (ex: Exception) {
                    // Only exceptions thrown while starting the upload reach this catch; failures
                    // during the upload arrive through the failure listeners.
                    dialog.dismiss()
                    Log.e("foto", "error ñeñe ${ex}")
                }

            } else {
                // Without a last path segment there is no file name, so nothing is uploaded and
                // the dialog is just closed.
                dialog.dismiss()
            }
         } catch (error: Exception){
                    Log.e("Error",error.toString())
         }

    }
    }
    }

    fun actualizarDocumento(uri: Uri, idAuto: String, documentId: String?, adapter: AdapterDocumentacionAuto, dialog: AlertDialog, user: FirebaseUser ){


        // A null documentId skips the Firestore write entirely.
        if(documentId!= null){
            val db = FirebaseFirestore.getInstance()
            var setDocumento = HashMap<String,Any>()
            // update changes only urlDocumento and status (set to 3) and leaves the entry's other
            // fields as they are. It fails if the entry does not exist, and that failure goes to
            // noSubido.
            setDocumento.put("urlDocumento",uri.toString())
            setDocumento.put("status",3)

            db.collection(CommonClass().CONDUCTORES).document(user.uid).collection(CommonClass().AUTOS)
                .document(idAuto).collection(CommonClass().DOCUMENTACION_VEHICULAR).document(documentId).update(setDocumento).addOnSuccessListener {
                    // On success the dialog is dismissed only after Firestore confirms the update.
                    dialog.dismiss()
                    adapter.notifyDataSetChanged()

                }.addOnFailureListener { error -> FuncionesDocumentoConductor().noSubido(dialog, error) }
        }



    }
}
