/*
 * Writes a driver's answer to a trip request into the Firestore trip document and triggers the
 * follow-up effects. registro batches the status, driver id, gender, default car and a name map
 * read from Paper storage, then locks the driver UI. After a successful commit with status
 * "Aceptado", it notifies the rider and publishes the driver's last location through GeoFirestore.
 * registrarNoAceptado records the status and driver id, and separately marks the driver in the
 * trip's cancelled-drivers map. Notifications go through a Retrofit WS client built on each call
 * against CommonClass.URL_FCM. The Firestore-writing methods assert a signed-in user.
 */
package telletro

import android.util.Log

import cajon.CajonActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint

import io.paperdb.Paper

import privino.FuncionesConductor

import modelo.DatosMensaje
import modelo.Driver
import modelo.RespuestaNTF

import mx.honeymustard.common.CommonClass

import org.imperiumlabs.geofirestore.GeoFirestore

import remoto.WS

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class FuncionesSolicitud {

    /**
     * All updates go into one WriteBatch, so they are applied together or not at all. The commit
     * fails if the trip document does not exist, because update does not create documents.
     */
    fun registro(status: String, idViaje: String, tokenRider: String, driver: Driver) {
        Log.e("registra", "Aceptado " + status)
        val db = FirebaseFirestore.getInstance()
        val batch = db.batch()
        val datosViaje = db.collection(CommonClass().VIAJES).document(idViaje)
        batch.update(datosViaje, "status", status)
        val mAuth = FirebaseAuth.getInstance()
        // Throws if no user is signed in, before any write is committed.
        val user = mAuth.currentUser!!
        batch.update(datosViaje, "conductorID", user.uid)
        batch.update(datosViaje, "generoConductor", driver.sexo)
        batch.update(datosViaje, "id_auto_predeterminado", driver.auto_predeterminado)



        // The map allows null values, so any name entry that Paper returns as null is written as a
        // null field.
        val infoConductor: MutableMap<String, Any?> = HashMap()
        infoConductor["nombre"] = Paper.book().read<String>("nombre")
        infoConductor["apellidoPaterno"] = Paper.book().read<String>("apellidoPaterno")
        infoConductor["apellidoMaterno"] = Paper.book().read<String>("apellidoMaterno")

        // This replaces the whole infoConductor field rather than merging into an existing map.
        batch.update(datosViaje, "infoConductor", infoConductor)

        // These UI lock calls run synchronously, before the result of the commit is known.
        CajonActivity.switchActivo.setEnabled(false);
        FuncionesConductor().lockModeLockedClosed();
        // The completion listener runs on success and on failure. Only a saved status equal to
        // "Aceptado", ignoring case, notifies the rider and publishes the location.
        batch.commit().addOnCompleteListener { it ->
            Log.e("registra", "Guardado Aceptado " + status)
            if (it.isSuccessful && status.equals("Aceptado", ignoreCase = true)) {
                this.enviarNotificacionxToken(tokenRider)
                this.actualizarUbicacionViajeActivo()
            }
        }
    }

    /**
     * The cancelled-driver mark is a separate write issued before this batch commits, so the two
     * writes succeed or fail independently.
     */
    fun registrarNoAceptado(status: String, idViaje: String) {
        Log.e("registra", "Aceptado " + status)
        val db = FirebaseFirestore.getInstance()
        val batch = db.batch()
        val datosViaje = db.collection(CommonClass().VIAJES).document(idViaje)
        batch.update(datosViaje, "status", status)
        val mAuth = FirebaseAuth.getInstance()
        val user = mAuth.currentUser!!
        batch.update(datosViaje, "conductorID", user.uid)
        this.agregarIdConductorCancelado(idViaje);
        batch.commit().addOnCompleteListener { it ->
            Log.e("registra", "Guardado Aceptado " + status)

        }
    }

    fun agregarIdConductorCancelado(idViaje: String) {
        val db = FirebaseFirestore.getInstance()
        val datosViaje = db.collection("Viajes").document(idViaje)
        val mAuth = FirebaseAuth.getInstance();
        val firebaseUser = mAuth.currentUser!!
        // Dot notation sets a single nested key, such as idsConductoresCancelaron.<uid> = true,
        // and leaves other drivers' entries intact; calling it again just rewrites true.
        datosViaje.update("idsConductoresCancelaron." + firebaseUser.uid, true)
            .addOnCompleteListener { task ->
                Log.e("cancelado", "id_:update")
            }
    }

    /**
     * Stores the driver's point under their uid in the active-drivers collection. Throws if
     * CommonClass.lastlocationDriver is null.
     */
    fun actualizarUbicacionViajeActivo() {
        val DRIVERS_LOCATION = FirebaseFirestore.getInstance()
            .collection(CommonClass().CONDUCTORESACTIVOS)
        val geoFirestore = GeoFirestore(DRIVERS_LOCATION)
        val mAuth = FirebaseAuth.getInstance();
        val firebaseUser = mAuth.currentUser!!
        val userID = firebaseUser.getUid()

        geoFirestore.setLocation(
            userID,
            GeoPoint(
                CommonClass.lastlocationDriver!!.latitude,
                CommonClass.lastlocationDriver!!.longitude
            ),
            object : GeoFirestore.CompletionListener {
                // A null exception means the write succeeded; an error is only logged, with no
                // retry.
                override fun onComplete(exception: Exception?) {
                    if (exception != null) {
                        Log.e("okok", "ERROR $exception")
                    }
                }
            }
        )
    }

    /**
     * A new Retrofit instance and WS client are built on every call, and enqueue sends the request
     * asynchronously.
     */
    fun enviarNotificacionxToken(tokenRider: String) {
        Log.e("enviar_push", "push");
        val retrofit = Retrofit.Builder().baseUrl(CommonClass.URL_FCM).addConverterFactory(
            GsonConverterFactory.create()
        ).build()
        val ws: WS = retrofit.create(WS::class.java)
        val data: MutableMap<String, String> = HashMap()
        data["message"] = "Tu zouny está en camino"
        data["title"] = "Zouny"
        // The rider token and the data map are wrapped together with "high" and null as the
        // remaining arguments.
        ws.enviarNotificacionToken(DatosMensaje(tokenRider, data, "high", null))
            .enqueue(object : Callback<RespuestaNTF?> {
                override fun onResponse(
                    call: Call<RespuestaNTF?>,
                    response: Response<RespuestaNTF?>
                ) {
                    // Retrofit returns a null body for a non-2xx response, so nothing is logged in
                    // that case.
                    if (response.body() != null) {
                        // Only a success value of 1 logs "ok"; every other value still reaches the
                        // two logs below.
                        if (response.body()!!.success == 1) {
                            Log.e("enviar_push", "ok");
                        }
                        Log.e("Arg", "" + response.body()!!.success)
                        Log.e("enviar_push", "pushahh");
                    }
                }

                // Network and conversion failures arrive here and are only logged.
                override fun onFailure(
                    call: Call<RespuestaNTF?>,
                    t: Throwable
                ) {
                    Log.e("enviar_push", "push ñe");
                    Log.e("Arg", t.toString())
                }
            })
    }

    /**
     * Follows the same request path as enviarNotificacionxToken; its data adds a "status" entry of
     * "No Aceptado" alongside different message and title strings.
     */
    fun enviarNotificacionCancelar(token: String) {
        val retrofit = Retrofit.Builder().baseUrl(CommonClass.URL_FCM).addConverterFactory(
            GsonConverterFactory.create()
        ).build()
        val ws: WS = retrofit.create(WS::class.java)
        val data: MutableMap<String, String> = HashMap()
        data["message"] = "Cancelado"
        data["title"] = "Cancelado "
        data["status"] = "No Aceptado"
        Log.e("token", token)
        ws.enviarNotificacionToken(DatosMensaje(token, data, "high", null))
            .enqueue(object : Callback<RespuestaNTF?> {
                override fun onResponse(
                    call: Call<RespuestaNTF?>,
                    response: Response<RespuestaNTF?>
                ) {
                    // A null body, as for a non-2xx response, is skipped silently.
                    if (response.body() != null) {
                        Log.e("Arg", "" + response.body()!!.success)
                    }
                }

                override fun onFailure(
                    call: Call<RespuestaNTF?>,
                    t: Throwable
                ) {
                    Log.e("Arg", t.toString())
                }
            })

    }

}
