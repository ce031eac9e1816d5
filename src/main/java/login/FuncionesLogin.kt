/*
 * Signs a driver in with email and password through Firebase Auth, then reads the drivers document
 * whose id is the user's uid and goes on only if it exists. It then fetches the messaging token
 * and writes a fresh session token, the platform and the push token to that document. Only after
 * the push-token write succeeds does it load the driver's trip state into shared preferences and
 * read the app configuration. That configuration read stores settings in Paper and opens
 * CajonActivity. Saved credentials are kept in Paper or erased, depending on the caller's choice.
 */
package login

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.EditText

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging

import consulta.ConsultaFireBase

import dmax.dialog.SpotsDialog

import cajon.CajonActivity

import io.paperdb.Paper

import modelo.Configuracion
import modelo.Driver

import mx.honeymustard.common.CommonClass

import utilerias.MyCallback

import java.util.Locale
import java.util.UUID

/**
 * Holds the progress dialog across the sign-in call and its asynchronous callbacks. A second
 * autoLogin call replaces the reference, so callbacks from the first attempt would then dismiss
 * the newer dialog.
 */
class FuncionesLogin {

     /**
      * Stays null until autoLogin creates it, and the callbacks dereference it with !!.
      * informacionConductorConsulta and obtenerConfiguracion never touch it.
      */
     var dialog: AlertDialog? = null



    /**
     * user and pwd are put into the fields first because the save step further down reads the
     * credentials back from those fields, not from the parameters.
     */
    fun autoLogin(user: String, pwd: String, txtCorreo: EditText, txtPassword: EditText, login: Login, guardarContrasena: Boolean, context: Context) {

        txtCorreo.setText(user)
        txtPassword.setText(pwd)

        // Built on the Login activity and shown before the sign-in request, so progress is visible
        // while the network calls run.
        dialog = SpotsDialog(login)
        dialog!!.show()
        dialog!!.setMessage("Espere un momento...")

        Log.e("correo", user)
        // The result arrives asynchronously, so autoLogin returns before any outcome is known, and
        // everything after this line happens inside the listener.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(user, pwd).addOnCompleteListener(object : OnCompleteListener<AuthResult> {
            override fun onComplete(task: Task<AuthResult>) {
                if (task.isSuccessful) {
                    Log.e("isSuccessful", "isSuccessful")
                    val mAuth = FirebaseAuth.getInstance()
                    val currentUser = mAuth.currentUser

                    if (currentUser != null) {




                        // The driver record is keyed by the Auth uid, so the document id must
                        // equal the signed-in user's uid.
                        FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES).document(currentUser.uid).get()
                            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                                override fun onSuccess(p0: DocumentSnapshot?) {
                                    // Closed as soon as the lookup returns, before the token work
                                    // below, which continues in the background.
                                    dialog!!.dismiss()

                                    // A missing document means the uid has no driver record.
                                    // Sign-in goes no further and the message is shown on the
                                    // email field.
                                    if (p0!!.exists()) {

                                        //Obtencion del token
                                        FirebaseMessaging.getInstance().token
                                            .addOnCompleteListener(object : OnCompleteListener<String> {
                                                override fun onComplete(task: Task<String>) {
                                                    // When the token cannot be fetched, no Firestore
                                                    // field is written and the user stays on the login
                                                    // screen with an error.
                                                    if (!task.isSuccessful()) {
                                                        Log.e("Errpr", "Fetching FCM registration token failed", task.getException())
                                                        txtCorreo.error = "No se pudo iniciar sesión, intenta de nuevo"
                                                        return
                                                    }

                                                    // Get new FCM registration token
                                                    val token = task.result

                                                    // actualizar el token del usuario

                                                    val refUser = FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES).document(currentUser.uid)
                                                        // The new session token is a 36-character UUID with
                                                        // its four dashes removed, leaving 32 uppercase hex
                                                        // characters. Locale.ROOT keeps the case mapping
                                                        // independent of the device language.
                                                        refUser.update("token_sesion", UUID.randomUUID().toString().replace("-","").uppercase(Locale.ROOT))
                                                        refUser.update("plataforma","Android")
                                                        // These three updates are separate writes, and only
                                                        // this one has a listener. Navigation therefore
                                                        // waits for the push-token write alone, not for the
                                                        // session-token or platform writes.
                                                        refUser.update("token", token).addOnSuccessListener(object : OnSuccessListener<Void> {
                                                            override fun onSuccess(p0: Void?) {
                                                                Log.e("Token", "Token Actualizado")

                                                                // The trip-state query and the configuration read
                                                                // then run side by side. Navigation happens inside
                                                                // obtenerConfiguracion, so it does not wait for the
                                                                // trip-state query.
                                                                dialog!!.dismiss()
                                                                //obtengo la informacion del conductor para guardarla en local
                                                                informacionConductorConsulta(login)

                                                                //obtener configuracion de app
                                                                obtenerConfiguracion(login)

                                                            }

                                                        })



                                                }
                                            })


                                        // This runs right after the token request starts, not
                                        // after it finishes, so credentials are saved or cleared
                                        // even if the token step later fails.
                                        if (guardarContrasena) {
                                            Paper.book().write(CommonClass().getCorreo(), txtCorreo.text.toString())
                                            Paper.book().write(CommonClass().getPassword(), txtPassword.text.toString())
                                        } else {
                                            // Paper is initialised with the context before its
                                            // book is used. destroy removes every key in the
                                            // default book, which includes the saved email and
                                            // password and any cached configuration.
                                            Paper.init(context)
                                            Paper.book().destroy()
                                        }
                                    } else {



                                        Log.e("USUARIO", "EL USUARIO ES CONDUCTOR TRATANDO DE ENTRAR EN LA APP PASAJERO")
                                        txtCorreo.error = "La cuenta es de Pasajero, Ingresa a la app del Pasajero"

                                    }
                                }
                            })
                    }
                } else {
                    Log.e("isSuccessful", "nonononononon")
                    // On a failed sign-in the stored pair is erased, so credentials that just
                    // failed are not kept.
                    Paper.init(context)
                    Paper.book().destroy()
                    dialog!!.dismiss()
                    try {
                        // Rethrowing the task's exception lets the catch clauses choose the
                        // message by type. An unknown or disabled account lands in the first
                        // clause and a wrong password in the second. Anything else, including a
                        // null exception turned into a NullPointerException by !!, shows its own
                        // message on the email field.
                        throw task.exception!!
                    } catch (invalidEmail: FirebaseAuthInvalidUserException) {
                        Log.e("Error", "onComplete: invalid_email")
                        txtCorreo.error = "Correo no registrado"
                        // Each branch clears the other field's error, so only the field at fault
                        // stays marked.
                        txtPassword.error = null
                    } catch (wrongPassword: FirebaseAuthInvalidCredentialsException) {
                        Log.e("Error", "onComplete: wrong_password")
                        txtPassword.error = "Contrase\u00f1a Incorrecta"
                        txtCorreo.error = null
                    } catch (e: Exception) {
                        txtCorreo.error = e.message
                        Log.e("Error", "onComplete: ${e.message}")
                    }
                }
            }
        }
        )
    }


    /**
     * Reads the driver for the signed-in uid through ConsultaFireBase. When the driver has no
     * current trip, it resets the trip keys in the infoDriver preferences; with a trip, the
     * preferences are left unchanged. If no user is signed in, nothing happens.
     */
    internal fun informacionConductorConsulta(login: Login){

        val mAuth = FirebaseAuth.getInstance()
        val currentUser = mAuth.currentUser

        if (currentUser != null) {
            val consulta = ConsultaFireBase()
            val miCallback: MyCallback = object : MyCallback {
                override fun onCallback(driver: Driver?): Driver? {

                    if (driver != null){


                        //Consulto si tiene viaje actual
                        val viajeActual = driver.viaje_actual
                        if (viajeActual != null){
                            //Tiene un viaje activo
                            Log.e("El_conductor", "tiene un viaje actual $viajeActual")
                        }else{

                           //No tiene viaje activo (no hacemos nada solo dejamos en nulo la sharedPreferences)


                            if (login != null) {
                                // Writing a null string removes the viajeId key. enViaje becomes
                                // false, and apply saves the change asynchronously to the Login
                                // activity's private file.
                                val editor = login.getSharedPreferences("infoDriver", Context.MODE_PRIVATE).edit()
                                editor.putString("viajeId", null)
                                editor.putBoolean("enViaje", false)
                                editor.apply()
                                Log.e("Guardado", "infoDriver Login")
                            }


                        }

                    }

                    // The returned value is always null; the callback is used only for its side
                    // effects.
                    return null
                }
            }
            //Obtener la informacion del conductor
            consulta.obtenerDriver(miCallback, currentUser.uid)
        }

    }




    /**
     * Reads the single configuraciones document and caches its values in Paper's default book,
     * then starts CajonActivity. Only a success listener is attached, so navigation happens only
     * when the read itself succeeds.
     */
    internal fun obtenerConfiguracion(login: Login) {

        FirebaseFirestore.getInstance().collection("Configuraciones").document("configuraciones").get().addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
            override fun onSuccess(configuraciones: DocumentSnapshot?) {
                // toObject gives null for a document that does not exist; then nothing is cached,
                // but navigation still happens.
                val configuracion = configuraciones?.toObject(Configuracion::class.java)
                if (configuracion != null) {
                    Log.e("configuracion", configuracion.segundosEsperaViaje.toString())
                    Paper.book().write("segundosEsperaViaje", configuracion.segundosEsperaViaje)
                    Paper.book().write("notificacionProximoLlegada", configuracion.notificacionProximoLlegada)
                    Paper.book().write("notificacionLlegada", configuracion.notificacionLlegada)

                    //configuraciones
                    Log.e("rangoBusquedacC", configuracion.rangoBusqueda.toDouble().toString())
                    Paper.book().write("rangoBusqueda", configuracion.rangoBusqueda.toDouble())
                    Paper.book().write("radioFinalizacion", configuracion.radioFinalizacion)


                }
                //Paso a la activity nueva
                val i = Intent(login, CajonActivity::class.java)
                // Login is not finished here, so it remains on the back stack beneath
                // CajonActivity.
                login.startActivity(i)

            }
        })
    }




}
