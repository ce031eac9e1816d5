/*
 * Builds the driver-profile editing flows: dialogs that change the name, address and password,
 * plus a profile-photo upload. Each dialog method fills a titleless Dialog from a layout and wires
 * its save button. That button acts only when a user is signed in, and it addresses the driver's
 * Firestore document by that user's uid in the CommonClass().CONDUCTORES collection. Successful
 * writes close the dialog and copy the saved text into a label the caller passes in, so the screen
 * updates without a reload. upload chains three asynchronous steps (file upload, download URL
 * fetch, document update) and shares its progress dialog through the dialog field, which it sets
 * before starting.
 */
package perfil

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import dmax.dialog.SpotsDialog
import modelo.Driver
import mx.honeymustard.common.CommonClass

/**
 * Its only state is the progress dialog used by upload; the dialog methods keep everything else in
 * local closures.
 */
class FuncionesPerfil {
    /**
     * upload sets this before any of its callbacks can run, and its listeners dismiss it through
     * !!; the other methods create and dismiss their own loading dialogs and leave this field
     * untouched.
     */
    var dialog:AlertDialog?=null

    /**
     * Pre-fills the two fields with the given names and, on save, writes them as nombre and
     * apellidoPaterno to the signed-in driver's document. A null activity shows nothing, and with
     * no signed-in user the button does nothing.
     */
    fun  mostrarDialogEditName(activity: Activity?, nombre:String, apellidos:String,lblNombre:TextView){
        if (activity!=null)
        {
            val dialogEditName=Dialog(activity, android.R.style.Theme_Dialog)
            dialogEditName.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogEditName.setContentView(mx.honeymustard.appzounydriver.R.layout.layout_dialog_edit_name)
            val  txtNombre=dialogEditName.findViewById(mx.honeymustard.appzounydriver.R.id.txtNombre) as TextView
            val txtApellidos=dialogEditName.findViewById(mx.honeymustard.appzounydriver.R.id.txtApellidos) as TextView
            txtApellidos.text=apellidos
            txtNombre.text=nombre
            var btnGuardar=dialogEditName.findViewById(mx.honeymustard.appzounydriver.R.id.btnGuardar) as Button
            btnGuardar.setOnClickListener(object :View.OnClickListener{
                override fun onClick(editname: View?) {
                    val auth=FirebaseAuth.getInstance()
                    val firebaseUser=auth.currentUser
                    if (firebaseUser!=null){
                        var map=HashMap<String,Any?>()
                        map["nombre"] = txtNombre.text.toString()
                        map["apellidoPaterno"] = txtApellidos.text.toString()
                        var reference =FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES)
                        // Only success is handled here, so the dialog stays open and the label
                        // stays unchanged until the update completes successfully.
                        reference.document(firebaseUser.uid).update(map).addOnSuccessListener(object :OnSuccessListener<Void> {
                            override fun onSuccess(result: Void?) {
                                dialogEditName.dismiss()
                                // The label joins both fields with one space, so "first" and
                                // "last" become "first last"; the fields are read again at
                                // completion time rather than at click time.
                                lblNombre.text = txtNombre.text.toString() + " " + txtApellidos.text.toString()
                            }
                        })
                    }
                }
            })
            // Keeps the keyboard hidden when the dialog opens; the full-width layout and
            // transparent window background let the layout's own background show. The other two
            // dialogs repeat the same three settings.
            dialogEditName.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
           dialogEditName.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            dialogEditName.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogEditName.show()
        }
    }

    /**
     * Uploads the chosen image for the signed-in user and saves its download URL as foto_perfil in
     * the driver's document. The caller shows spotsDialog. It is dismissed on final success, in
     * falla, or on an exception thrown while starting the upload. It stays open when there is no
     * user, fileUri is null or the Uri has no last path segment.
     */
    fun upload(fileUri:Uri?,spotsDialog:SpotsDialog){
        this.dialog=spotsDialog
        val auth=FirebaseAuth.getInstance()
        val user=auth.currentUser
        if (user!=null)
        {
            val storage=FirebaseStorage.getInstance()
            var storageref=storage.reference
            // Builds the prefix Conductores/<uid>/Perfil/<uid>.jpg. The file itself goes one level
            // deeper under its last path segment, so uid "u1" and a Uri ending in "image42" give
            // Conductores/u1/Perfil/u1.jpg/image42.
            storageref=storageref.child("Conductores").child(user.uid).child("Perfil").child(user.uid+".jpg")

            if (fileUri !=null)
            {
                Log.e("foto","no es null fileuri")

                val name= fileUri.lastPathSegment
                if (name!=null){
                    val fileRef=storageref.child(name)
                    // A failed upload, URL or profile update closes the progress dialog and says so
                    val falla=OnFailureListener {
                        dialog!!.dismiss()
                        Toast.makeText(dialog!!.context,"Error al subir la foto, intenta de nuevo",Toast.LENGTH_SHORT).show()
                    }
                    // The try covers only exceptions thrown while the upload is being started;
                    // failures the tasks report later reach falla instead.
                    try {
                        fileRef.putFile(fileUri).addOnSuccessListener(object :OnSuccessListener<UploadTask.TaskSnapshot>{
                            override fun onSuccess(snapshot: UploadTask.TaskSnapshot?) {
                                // Once uploaded, store the download URL in the driver's profile
                                fileRef.downloadUrl.addOnSuccessListener(object :OnSuccessListener<Uri>{
                                    override fun onSuccess(uri: Uri?) {
                                        // The user is read again when the URL arrives; if nobody
                                        // is signed in by then, the URL is not saved and the
                                        // progress dialog is not dismissed.
                                        val auth=FirebaseAuth.getInstance()
                                        val firebaseUser=auth.currentUser
                                        if (firebaseUser!=null)
                                        {
                                            var map=HashMap<String,Any?>()
                                            // uri is asserted non-null here, and the document gets
                                            // the download URL string, not the storage path.
                                            map["foto_perfil"] =uri!!.toString()
                                            var reference =FirebaseFirestore.getInstance().collection(
                                                CommonClass().CONDUCTORES)
                                            reference.document(firebaseUser.uid).update(map).addOnSuccessListener(object :OnSuccessListener<Void> {
                                                override fun onSuccess(result: Void?) {
                                                    Log.e("foto","_actualizada")

                                                    dialog!!.dismiss()
                                                }
                                            }).addOnFailureListener(falla)
                                        }
                                    }
                                }).addOnFailureListener(falla)
                            }
                        }).addOnFailureListener(falla)
                    }catch (ec:Exception) {
                        // This path closes the progress dialog without a toast; only the
                        // asynchronous failures in falla show the retry message.
                        dialog!!.dismiss()
                        Log.e("foto","error ñeñe "+ec)
                    }
                }else{
                    // Without a last path segment there is no name for the stored file, so nothing
                    // is uploaded and the progress dialog is left as it is.
                    Log.e("foto","null")

                }
            }
        }

    }

    /**
     * Shows the driver's email as a label next to three password fields. On save, it
     * reauthenticates with that email and the current password, then checks the new password and
     * sets it on the signed-in account.
     */
    fun cambiarPassword(activity: Activity?,driver:Driver){
        if (activity!=null)
        {
            val dialogCambiarPassword=Dialog(activity, android.R.style.Theme_Dialog)
            dialogCambiarPassword.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogCambiarPassword.setContentView(mx.honeymustard.appzounydriver.R.layout.cambiar_password)
            val lblCorreo=dialogCambiarPassword.findViewById(mx.honeymustard.appzounydriver.R.id.lblCorreo) as TextView
            val txtPasswordActual=dialogCambiarPassword.findViewById(mx.honeymustard.appzounydriver.R.id.txtPasswordActual) as EditText
            val txtNuevaContrasena=dialogCambiarPassword.findViewById(mx.honeymustard.appzounydriver.R.id.txtNuevaContrasena) as EditText
            val txtPasswordConfirmar=dialogCambiarPassword.findViewById(mx.honeymustard.appzounydriver.R.id.txtPasswordConfirmar) as EditText
            lblCorreo.setText(driver.correo)
            val btnGuardar=dialogCambiarPassword.findViewById(mx.honeymustard.appzounydriver.R.id.btnGuardar) as Button
            btnGuardar.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                   // A new progress dialog is created for each click, and every branch inside the
                   // reauthentication callback dismisses it; if no user is signed in, it is never
                   // dismissed.
                   val load:AlertDialog=SpotsDialog(activity)
                    load.show()
                    load.setMessage("Espera un momento...")
                    // The email comes from the label, which holds driver.correo, so the credential
                    // is always for the driver shown rather than for typed-in text.
                    val credential= EmailAuthProvider.getCredential(lblCorreo.text.toString(),txtPasswordActual.text.toString())
                    val auth=FirebaseAuth.getInstance()
                    val firebaseUser=auth.currentUser
                   if (firebaseUser!=null){
                       // The current password must be confirmed before it can be changed
                       firebaseUser.reauthenticate(credential).addOnCompleteListener(object:OnCompleteListener<Void>{
                           override fun onComplete(task: Task<Void>) {
                               if (task.isSuccessful)
                               {
                                   txtPasswordActual.setError(null)
                                   // These checks run only after reauthentication succeeds, so a
                                   // wrong current password is reported before any problem with
                                   // the new one. length>5 means at least six characters: "abc12"
                                   // (5) gets the too-short error, while "abc123" passes.
                                   if (txtNuevaContrasena.text.toString().length>5) {
                                       txtNuevaContrasena.setError(null)
                                       // The comparison is exact, so a trailing space in only one
                                       // of the two fields counts as a mismatch.
                                       if (txtNuevaContrasena.text.toString() == txtPasswordConfirmar.text.toString()) {
                                           txtNuevaContrasena.setError(null)
                                           firebaseUser.updatePassword(txtNuevaContrasena.text.toString()).addOnCompleteListener(object :OnCompleteListener<Void>{
                                               override fun onComplete(task: Task<Void>) {
                                                   // The new password stays with the account only; the driver's document keeps no copy
                                                   if (task.isSuccessful)
                                                   {
                                                       load.dismiss()
                                                       dialogCambiarPassword.dismiss()
                                                   } else {
                                                       // Any updatePassword failure is shown on the
                                                       // new-password field, and the dialog stays open for
                                                       // another try.
                                                       txtNuevaContrasena.setError("No se pudo cambiar la contraseña")
                                                       load.dismiss()
                                                   }
                                               }
                                           })

                                       } else {
                                           txtNuevaContrasena.setError("Contraseñas no coinciden")
                                           load.dismiss()
                                       }
                                   }
                                   else {
                                       txtNuevaContrasena.setError("Contraseña muy corta")
                                       load.dismiss()

                                   }
                               }else{
                                   // Any reauthentication failure, whatever its cause, is shown as
                                   // a wrong current password.
                                   txtPasswordActual.setError("Contraseña Incorrecta")
                                   load.dismiss()

                               }
                           }
                       })
                   }
                }
            })

            dialogCambiarPassword.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            dialogCambiarPassword.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            dialogCambiarPassword.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogCambiarPassword.show()
        }
    }


    /**
     * Asks for an address and writes it to the field named by CommonClass().DRIVER_DIRECCION in
     * the driver's document. On success it copies the address into lblDireccion.
     */
    fun mostrarDialogDireccion(activity: Activity?, lblDireccion: TextView){
        if (activity!=null)
        {
            val dialogDireccion=Dialog(activity, android.R.style.Theme_Dialog)
            dialogDireccion.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogDireccion.setContentView(mx.honeymustard.appzounydriver.R.layout.layout_direccion)
            val btnDireccion=dialogDireccion.findViewById(mx.honeymustard.appzounydriver.R.id.btnGuardar) as Button
            val txtDireccion=dialogDireccion.findViewById(mx.honeymustard.appzounydriver.R.id.txtDireccion) as EditText
            btnDireccion.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {

                    // Only empty text is rejected; length<=0 can hold only at zero, so a single
                    // space is accepted as an address.
                    if (txtDireccion.text.toString().length<=0)
                    {
                        txtDireccion.setError("Dirección Incorrecta")
                    }else{
                        val auth=FirebaseAuth.getInstance()
                        val firebaseUser=auth.currentUser
                        if (firebaseUser!=null)
                        {
                            txtDireccion.setError(null)
                            // The loading dialog appears only after validation and the user check
                            // pass, so the empty-input path has nothing to dismiss.
                            val loading:AlertDialog=SpotsDialog(activity)
                            loading.show()
                            val reference=FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES).document(firebaseUser.uid)
                            reference.update(CommonClass().DRIVER_DIRECCION,txtDireccion.text.toString()).addOnSuccessListener(object :OnSuccessListener<Void>{
                                override fun onSuccess(result: Void?) {
                                    loading.dismiss()
                                    dialogDireccion.dismiss()
                                    lblDireccion.text = txtDireccion.getText().toString()
                                }
                            }).addOnFailureListener {
                                loading.dismiss()
                                txtDireccion.setError("No se pudo guardar la dirección")
                            }

                        }
                    }


                }
            })
            dialogDireccion.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            dialogDireccion.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            dialogDireccion.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


            dialogDireccion.show()
        }
    }


}
