/*
 * Checks whether a phone number is already stored in the passenger or driver collection, validates
 * the sign-up form, and turns the currently signed-in Firebase user into an email/password account
 * with a driver profile. The two number checks return nothing. Their result reaches other code
 * only as a sticky CodigoApp posted on the EventBus. validar only marks fields and returns a
 * Boolean, and the caller is expected to pass it before calling registro. registro works only when
 * FirebaseAuth already has a current user. It links the credential, writes a profile keyed by that
 * user's uid into the CONDUCTORES collection, then opens CajonActivity.
 */
package registro

import android.content.Context
import android.content.Intent
import android.util.Log
import android.util.Patterns
import android.widget.EditText
import android.widget.Toast
import cajon.CajonActivity
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import dmax.dialog.SpotsDialog
import io.paperdb.Paper
import modelo.CodigoApp
import mx.honeymustard.common.CommonClass
import org.greenrobot.eventbus.EventBus

class FuncionesRegistro {
    /**
     * Queries the passenger collection for documents whose "celular" equals the given number. It
     * posts codigo 9 when nothing matches and 7 when at least one document matches.
     */
    fun validarNumeroPasajero(celular: String) {
        Log.e("validarNumero", celular)

        val db = FirebaseFirestore.getInstance()
        db.collection(CommonClass().PASAJEROS)
            .whereEqualTo("celular", celular)
            .get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    task.result?.let { resultado ->
                        Log.e("isEmpty", resultado.isEmpty.toString())

                        val dato = CodigoApp()

                        if (resultado.isEmpty) {
                            dato.codigo = 9
                        } else {
                            dato.codigo = 7
                        }

                        // A sticky post keeps this CodigoApp in EventBus, so a subscriber that
                        // registers after the query finishes still receives it. Each new post
                        // replaces the earlier sticky value of the same type.
                        EventBus.getDefault().postSticky(dato)
                    }
                } else {
                    // On a failed query no event is posted, so subscribers receive no code from
                    // this call.
                    Log.e("ERROR","NO SE EJECUTO LA CONSULTA")
                }
            }
    }

    /**
     * Same lookup against CONDUCTORES, with codigo 10 when no document matches and 8 when one
     * does. A failed query here is neither logged nor posted.
     */
    fun validarNumeroConductor(celular: String) {
        val db = FirebaseFirestore.getInstance()
        db.collection(CommonClass().CONDUCTORES)
            .whereEqualTo("celular", celular)
            .get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    task.result?.let { resultado ->
                        Log.e("isEmpty", resultado.isEmpty.toString())

                        val dato = CodigoApp()

                        if (resultado.isEmpty) {
                            dato.codigo = 10
                        } else {
                            dato.codigo = 8
                        }

                        EventBus.getDefault().postSticky(dato)
                    }
                }
            }
    }

    /**
     * Runs every check and marks each offending EditText instead of stopping at the first problem,
     * so all errors show at once. It returns false if any single check failed.
     */
    fun validar(
        txtNombre: EditText, txtApellidos: EditText,
        txtPasswordConfirmar: EditText, txtCorreo: EditText, txtPassword: EditText, sexo: String,
        applicationContext: Context
    ): Boolean {
        val lista = arrayOf<EditText>(
            txtNombre,
            txtApellidos,
            txtPasswordConfirmar,
            txtCorreo,
            txtPassword
        )
        var valido = true

        // Filled fields have their error cleared, so messages left over from an earlier attempt
        // disappear on resubmit.
        for (objeto in lista) {
            if (objeto.text.toString().length == 0) {
                objeto.setError("Campo necesario")
                valido = false
            } else {
                objeto.setError(null)
            }
        }

        // The password checks run after the empty check and overwrite its message, so an empty
        // password shows "Contraseña muy corta". For example, "abc12" (5 characters) fails on
        // length, while "abc123" against "abc124" fails on the match.
        if (txtPassword.text.toString().length < 6) {
            txtPassword.setError("Contraseña muy corta")
            valido = false
        } else if (txtPassword.text.toString() != txtPasswordConfirmar.text.toString()) {
            txtPassword.setError("Contraseñas no coinciden")
            valido = false
        } else {
            txtPassword.setError(null)
        }

        // EMAIL_ADDRESS must match the whole text. An empty email fails here too, and its error
        // becomes "Correo no valido".
        if (Patterns.EMAIL_ADDRESS.matcher(txtCorreo.text.toString()).matches()) {
            txtCorreo.setError(null)
        } else {
            txtCorreo.setError("Correo no valido")
            valido = false
        }

        // sexo has no EditText to mark, so a missing choice is reported with a Toast.
        if (sexo.length == 0) {
            Toast.makeText(applicationContext, "Selecciona tu sexo", Toast.LENGTH_SHORT).show()
            valido = false
        }

        return valido
    }

    /**
     * Uses linkWithCredential to add email/password to the user who is already signed in, rather
     * than creating a new account. The uid therefore stays the same.
     */
    fun registro(
        txtNombre: EditText, txtApellidos: EditText, txtCorreo: EditText,
        txtPassword: EditText, sexo: String, applicationContext: Context, registro: Registro,
        celular: String, txtApellidoMaterno : EditText
    ) {
        // The dialog is shown before any asynchronous work starts. Both the success and failure
        // branches below dismiss it.
        val dialog = SpotsDialog(registro)
        dialog.show()
        dialog.setMessage("Espere un momento...")
        val mAuth = FirebaseAuth.getInstance()

        val correo = txtCorreo.text.toString()
        val password = txtPassword.text.toString()
        val credential = EmailAuthProvider.getCredential(
            correo,
            password
        )

        // Vincula el correo y la contraseña al usuario actual
        mAuth.currentUser?.linkWithCredential(credential)
            ?.addOnCompleteListener(
                registro
            ) { task ->
                if (task.isSuccessful) {
                    Log.d("2", "linkWithCredential:success")
                    val user = task.result?.user

                    // Profile map for Firestore. fecha_registro is filled in by the server when
                    // the write is applied, and the rating and trip counters start at 0.
                    val data: MutableMap<String, Any> =
                        HashMap()
                    data["celular"] = celular
                    data["nombre"] = txtNombre.text.toString()
                    data["apellidoPaterno"] = txtApellidos.text.toString()
                    data["apellidoMaterno"] = txtApellidoMaterno.text.toString()
                    data["correo"] = txtCorreo.text.toString()
                    if (user != null) {
                        data["uuid"] = user.uid
                    }
                    data["sexo"] = sexo
                    data["fecha_registro"] = FieldValue.serverTimestamp()
                    data["zenrania"] = false
                    data["rating"] = 0
                    data["viajes_calificados"] = 0
                    data["viajes_cancelados"] = 0
                    data["viajes_completados"] = 0

                    // The document ID is the uid, so calling set again replaces the same document
                    // instead of adding another one.
                    if (user != null) {
                        FirebaseFirestore.getInstance()
                            .collection(CommonClass().CONDUCTORES)
                            .document(user.uid).set(data)
                            .addOnSuccessListener {
                                Toast.makeText(
                                    applicationContext,
                                    "Usuario Registrado!",
                                    Toast.LENGTH_SHORT
                                ).show()
                                dialog.dismiss()

                                // Clears all Paper storage once the profile is saved, before
                                // moving to the main screen.
                                Paper.init(applicationContext)
                                Paper.book().destroy()

                                val intent = Intent(applicationContext, CajonActivity::class.java)
                                registro.startActivity(intent)
                                // Finishing the registration activity means Back from
                                // CajonActivity does not return to the form.
                                registro.finish()
                            }
                            .addOnFailureListener { e: Exception ->
                                Log.e(
                                    "Error",
                                    e.toString()
                                )
                                dialog.dismiss()
                                Toast.makeText(applicationContext, "Error al registrar, intenta de nuevo", Toast.LENGTH_SHORT).show()
                            }
                    }
                } else {
                    // A failed link is only logged and the dialog closed; the user gets no
                    // message.
                    Log.e("Error", "linkWithCredential:failure", task.exception)
                    dialog.dismiss()
                }
            }
    }
}
