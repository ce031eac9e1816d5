/*
 * Carries out a driver's trip actions: push notifications to the passenger through the WS Retrofit
 * service when a trip starts or ends, recording the trip's end in its Firestore document,
 * republishing the driver's position in the active-drivers collection through GeoFirestore, and
 * locking or unlocking the navigation drawer. The methods share no state, and each builds its own
 * Firestore or Retrofit client per call. The drawer methods act on the static drawerLayout and
 * toolbar of CajonActivity, which must already be set.
 */
package privino

import android.location.Location
import android.util.Log
import androidx.drawerlayout.widget.DrawerLayout
import cajon.CajonActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import modelo.DatosMensaje
import modelo.Driver
import modelo.RespuestaNTF
import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass
import org.imperiumlabs.geofirestore.GeoFirestore
import remoto.WS
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory

class FuncionesConductor {
    /**
     * Unlike enviarPushFinViajeToken, this sends even when tokenPasajero is null.
     */
    fun viajeEnCursoToken(tokenPasajero: String?) {
        Log.e("Curso",""+tokenPasajero)
        // A new Retrofit client is built on every call.
        val manager =
            retrofit2.Retrofit.Builder().baseUrl(CommonClass.URL_FCM)
                .addConverterFactory(
                    GsonConverterFactory.create()
                )
                .build().create(WS::class.java)
        val data = HashMap<String, String>()
        data["message"] = "Tu viaje se ha iniciado"
        data["title"] = "Zouny"
        // The status value is what separates this message from the end-of-trip one, which sends
        // "Fin Viaje".
        data["status"] = "En Curso"
        val enviarDatosMensaje = DatosMensaje(tokenPasajero, data, "high", null)
        val contestarMensajeServidor = manager.enviarNotificacionToken(enviarDatosMensaje)
        // enqueue returns at once; the callbacks run when the request finishes.
        contestarMensajeServidor.enqueue(object : Callback<RespuestaNTF> {
            override fun onResponse(call: Call<RespuestaNTF>, response: Response<RespuestaNTF>) {
                val respuesta = response.body()
                // A missing body or a success other than 1 is ignored without logging.
                if (respuesta != null && respuesta.success == 1) {
                    Log.e("pushEnviada", "inicia viaje en curso")
                }
            }

            override fun onFailure(call: Call<RespuestaNTF>, t: Throwable) {
                Log.e("Arg", t.toString())
            }
        })

    }

    fun registroFinViaje(
        documentoViajePasajero: String?,
        ubicacionActual: Location,
        finDentroRadio: Boolean,
        costoAproximado: Double,
        distanciaRecorrida: Double
    ) {
        // A null document id writes nothing.
        if (documentoViajePasajero != null) {
            val db = FirebaseFirestore.getInstance()
            // The batch applies all six field updates together or none; an update fails if the
            // document does not exist.
            val batch = db.batch()
            val reference =
                db.collection(CommonClass().VIAJES).document(documentoViajePasajero)
            batch.update(reference, "kmReal", distanciaRecorrida)
            batch.update(reference, "status", "Fin Viaje")
            batch.update(reference, "total", costoAproximado)
            batch.update(reference, "finDentroRadio", finDentroRadio)
            batch.update(
                reference,
                "finViaje", FieldValue.serverTimestamp()
            )
            val ubicacionFin =
                com.google.firebase.firestore.GeoPoint(
                    ubicacionActual.latitude,
                    ubicacionActual.longitude
                )
            batch.update(reference, "coordenadaFinViaje", ubicacionFin)

            // The commit outcome is not checked.
            batch.commit().addOnCompleteListener {
            }
        }
    }

    fun enviarPushFinViajeToken(tokenPasajero: String?) {
        // A null token sends nothing.
        if (tokenPasajero != null) {
            val manager =
                retrofit2.Retrofit.Builder().baseUrl(CommonClass.URL_FCM)
                    .addConverterFactory(
                        GsonConverterFactory.create()
                    )
                    .build().create(WS::class.java)

            Log.e("tokenvtoken", "" + tokenPasajero)
            val data = HashMap<String, String>()
            data["message"] = "Tu viaje ha finalizado"
            data["title"] = "Zouny"
            data["status"] = "Fin Viaje"
            val enviarDatosMensaje = DatosMensaje(tokenPasajero, data, "high", null)
            val contestarMensajeServidor = manager.enviarNotificacionToken(enviarDatosMensaje)
            contestarMensajeServidor.enqueue(object : Callback<RespuestaNTF> {
                override fun onResponse(
                    call: Call<RespuestaNTF>,
                    response: Response<RespuestaNTF>
                ) {
                    if (response.body() != null) {


                        val respuesta: RespuestaNTF? = response.body()
                        if (respuesta != null && respuesta.success == 1) {
                            Log.e("viajefin", "fin ")

                        }
                    }
                }

                override fun onFailure(call: Call<RespuestaNTF>, t: Throwable) {

                }
            })
        }
    }
    /**
     * Writes the same geo entry as ActualizarMapa; driver is only checked for null and its
     * contents are unused. Throws if no user is signed in.
     */
    fun habilitarConductorDisponible(driver:Driver?,ubicacionActual:Location){
        if(driver!=null) {

            val db = FirebaseFirestore.getInstance()
            val reference =
                db.collection(CommonClass().CONDUCTORESACTIVOS)
            val geo = GeoFirestore(reference)
            val user = FirebaseAuth.getInstance().currentUser!!
            geo.setLocation(
                user.uid,
                GeoPoint(ubicacionActual.latitude, ubicacionActual.longitude),
                GeoFirestore.CompletionListener { exception ->
                    if (exception == null)
                        // Only success is logged; a failed write is dropped.
                        Log.e("Disponible", "okookokokookookokookokok")
                })
        }
    }
    /**
     * Unlocks the drawer and restores the menu icon, the opposite of lockModeLockedClosed.
     */
    fun lockModeUnlocked() {
        // cajon desbloqueado
        CajonActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        CajonActivity.toolbar.setNavigationIcon(R.drawable.menu)
    }

    /**
     * Locks the drawer shut and removes the navigation icon so the drawer cannot be opened;
     * lockModeUnlocked reverses both.
     */
    fun lockModeLockedClosed() {
        // cajon bloqueado y cerrado
        CajonActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        CajonActivity.toolbar.setNavigationIcon(null)
    }
}
