/*
 * Shows an incoming trip request to the driver for a limited time and lets them accept it.
 * onCreate reads the trip document id and rider token from the intent, then starts three things: a
 * Firestore listener on the trip, a countdown that drives the circular progress bar, and a looping
 * sound. Accepting fetches the driver through ConsultaFireBase and runs a Firestore transaction
 * that claims the trip only while its status is still "Solicitud". The activity's status field
 * carries that outcome from the transaction function to its success listener. A timeout, a trip
 * cancelled by the rider or a lost claim all finish the activity, and both a timeout and an
 * acceptance post a CodigoApp over EventBus.
 */
package telletro

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.location.Location
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout

import cajon.CajonActivity

import com.budiyev.android.circularprogressbar.CircularProgressBar
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Transaction

import consulta.ConsultaFireBase

import io.paperdb.Paper

import java.text.DecimalFormat

import modelo.CodigoApp
import modelo.Driver
import modelo.Rider
import modelo.Viaje

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

import org.greenrobot.eventbus.EventBus

import splash.Splash

import utilerias.AppLifecycleObserver
import utilerias.MyCallback
import utilerias.MyCallbackRider

class SolicitudViaje : AppCompatActivity() {
    /**
     * Created in onCreate, paused and restarted by onPause and onResume, and released in onStop
     * and onDestroy.
     */
    private lateinit var mediaPlayer: MediaPlayer
    lateinit var progressBar: CircularProgressBar
    lateinit var btnAceptar: Button
    lateinit var lblRating:TextView
    /**
     * Cancelled on acceptance, on a remote cancellation and on a lost claim, so onFinish runs only
     * when none of these happened before the time ran out.
     */
    private lateinit var countDownTimer: CountDownTimer
    /**
     * Set by validarViaje; onStop removes it and sets it to null, so snapshots stop reaching the
     * views once the activity is hidden.
     */
    var listenerRegistration: ListenerRegistration? = null
    var location: Location? = null
    /**
     * Written inside the transaction function ("Aceptado" when the trip is claimed, empty
     * otherwise) and read by the success listener to decide whether to run the acceptance steps.
     */
    var status: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_telletro)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        var intent = getIntent()

        btnAceptar = findViewById<Button>(R.id.btnAceptar)
        var lblDestino = findViewById<TextView>(R.id.lblDestino)
        var lblTime = findViewById<TextView>(R.id.lblTime)
        lblRating= findViewById<TextView>(R.id.lblRating)


        // Without this id no snapshot listener is started and the accept button does nothing.
        val documentoViajePasajero = intent.getStringExtra("documentoViajePasajero")
        // Defaults to false and is only passed on to transaction.
        val activo = intent.getBooleanExtra("activo", false)
        Log.e("Solicitud", "$documentoViajePasajero")

        documentoViajePasajero?.let {
            validarViaje(documentoViajePasajero, lblDestino, lblTime)
        }
        // The accept path also needs this token: when it is null, the driver is fetched but no
        // transaction is run.
        val tokenRider = intent.getStringExtra("tokenRider")
        btnAceptar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (documentoViajePasajero != null) {
                    var mAuth = FirebaseAuth.getInstance();
                    var user = mAuth.currentUser;
                    if (user != null) {
                        // Looks up the signed-in driver by uid; the transaction starts only once
                        // both the driver and the rider token are non-null, and the callback's
                        // return value is always null.
                        ConsultaFireBase().obtenerDriver(object : MyCallback {
                            override fun onCallback(driver: Driver?): Driver? {
                                driver?.let {
                                    tokenRider?.let { it1 ->
                                        transaction(documentoViajePasajero, it1, driver, activo)
                                    }
                                }
                                return null
                            }
                        }, user.uid)
                    }
                }


            }

        })



        Paper.init(applicationContext)
        // A missing or zero stored value falls back to 15, e.g. 15 seconds gives segundos = 15000
        // ms, which is both the timer length and the progress bar's maximum.
        var tiempoEspera = Paper.book().read<Int>("segundosEsperaViaje")
        if (tiempoEspera == null || tiempoEspera == 0) {
            tiempoEspera = 15
        }
        var segundos = (tiempoEspera * 1000)



        progressBar = findViewById<CircularProgressBar>(R.id.progress_bar)
        progressBar.setMaximum(segundos.toFloat())
        // Ticks every 50 ms and sets the progress to the remaining milliseconds, so the ring
        // empties: 5 s into a 15 s wait it shows 10000 of 15000.
        countDownTimer = object : CountDownTimer(segundos.toLong(), 50) {
            override fun onTick(millisUntilFinished: Long) {
                progressBar.setProgress(millisUntilFinished.toFloat())
            }

            // Timeout path: notifies the rider of the cancellation, clears the solicitudViaje
            // flag, disables accepting, turns off the drawer's switch, forgets the stored trip id
            // and posts a CodigoApp with codigo 11 before closing.
            override fun onFinish() {
                Toast.makeText(applicationContext, "Cancelado", Toast.LENGTH_SHORT).show()
                if (tokenRider != null) {
                    FuncionesSolicitud().enviarNotificacionCancelar(tokenRider)
                }

                clearShared()
                btnAceptar.isEnabled = false
                CajonActivity.switchActivo.isChecked = false
                Paper.book().delete("documentoViajePasajero")
                var codigoApp = CodigoApp()
                codigoApp.codigo = 11
                EventBus.getDefault().post(codigoApp)
                finish()
            }
        }
        countDownTimer.start()

        // Loops until it is paused in onPause or released.
        mediaPlayer = MediaPlayer.create(this, R.raw.dbz)
        mediaPlayer.setLooping(true)
        mediaPlayer.start()

    }
    /**
     * The listener is removed here rather than in onDestroy, so a hidden activity no longer reacts
     * to trip changes.
     */
    override fun onStop() {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.release()
        }
        listenerRegistration?.remove()
        listenerRegistration = null
        super.onStop()
    }

    // onPause has already paused the player before onStop, so it is released here
    override fun onDestroy() {
        mediaPlayer.release()
        super.onDestroy()
    }

    override fun onPause() {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!mediaPlayer.isPlaying) {
            mediaPlayer.start()
        }
    }


    /**
     * Firestore calls onEvent with the current document and again on every change, so the labels,
     * the rating lookup and the ETA are refreshed on each update.
     */
    private fun validarViaje(documentoViajePasajero: String, lblDestino: TextView, lblTime: TextView) {
        listenerRegistration = FirebaseFirestore.getInstance().collection(CommonClass().VIAJES).document(documentoViajePasajero)
            .addSnapshotListener(object : EventListener<DocumentSnapshot?> {
                override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        Log.e("", "Listen failed!", e )
                        return
                    }
                    if (snapshot != null) {
                        var viaje = snapshot.toObject(Viaje::class.java)
                        if (viaje != null) {
                            Log.e("Solicitud", "viaje $documentoViajePasajero")
                            lblDestino.text = viaje.ubicacionPasajero

                            informacionPasajero(viaje.pasajeroID)

                            // The ETA is computed from the driver's last stored location
                            // (CommonClass.lastlocationDriver) to the passenger's origin.
                            var origenPasajero = LatLng(viaje.coordenadasOrigenPasajero.latitude, viaje.coordenadasOrigenPasajero.longitude)
                            var ubicacionConductor = LatLng(CommonClass.lastlocationDriver.latitude, CommonClass.lastlocationDriver.longitude)
                            TiempoAproximado(ubicacionConductor,origenPasajero,lblTime).dibujar()

                            // The rider cancelled while the request was shown: stop the countdown
                            // so onFinish never sends its own cancellation, then close.
                            if (viaje.status == "Cancelado_al_solicitar") {
                                btnAceptar.isEnabled=false
                                countDownTimer.cancel()
                                finish()
                                Paper.book().delete("documentoViajePasajero")
                            }

                        } else {
                            // A snapshot that maps to no Viaje (document missing) also closes the
                            // request.
                            Log.e("Solicitud", "no se encontró el viaje")
                            finish()
                        }
                    }
                }
            })
    }

    /**
     * Shows the rider's average rating: the stored rating total divided by the number of rated
     * trips, formatted with at most two decimals.
     */
    private fun informacionPasajero(pasajeroID: String?) {
            pasajeroID?.let {
                val consultaFireBase=ConsultaFireBase()
                val callback=object : MyCallbackRider {
                    override fun onCallback(rider: Rider?): Rider? {
                        rider?.let {
                            val rating = it.rating
                            val viajeCalificado = rider.viajes_calificados
                            val df = DecimalFormat("#.##")
                            // Worked cases: rating 0 over 0 trips shows "0.0", 9 over 2 shows
                            // "4.5", and 0 over 3 shows "0".
                            if (rating == 0 && viajeCalificado == 0) {
                                lblRating.text = 0.0.toString()
                            } else {
                                val ratingPromedio = (rating.toFloat() / viajeCalificado)
                                Log.e("rating2", "" + ratingPromedio)
                                var format = DecimalFormat()
                                format.setMaximumFractionDigits(2)
                                lblRating.text = df.format(ratingPromedio)
                            }
                        }
                        return null
                    }

                }
                consultaFireBase.obtenerRider(callback, it)
            }

    }

    /**
     * Resets the solicitudViaje flag in the infoDriver preferences; it is called on timeout and
     * after a successful acceptance.
     */
    fun clearShared() {
        getApplicationContext().getSharedPreferences("infoDriver", Context.MODE_PRIVATE).edit().run {
            putBoolean("solicitudViaje", false)
            apply()
        }
    }

    /**
     * Claims the trip atomically. transaction.get and the following updates commit together, and
     * if another write changes the document first, Firestore reruns the function, so a competing
     * driver then reads a status other than "Solicitud".
     */
    fun transaction(idViaje:String,tokenRider:String?,driver: Driver,activo:Boolean){

        val db = FirebaseFirestore.getInstance()

        val viajeRef = db.collection("Viajes").document(idViaje)

        db.runTransaction(Transaction.Function<Void?> { transaction ->
            val snapshot = transaction.get(viajeRef)

            val status = snapshot.getString("status")

            Log.e("statusTransaction","$status")
            // The trip can only be taken while it is still in the "Solicitud" state
            if(status.equals("Solicitud",ignoreCase = false))
            {
                // Besides the status, the claim writes the driver's uid, gender, default car and a
                // name map read from Paper, all in the same commit.
                transaction.update(viajeRef, "status", "Aceptado")
                this@SolicitudViaje.status = "Aceptado"

                var mAuth = FirebaseAuth.getInstance();
                var user = mAuth.currentUser;
                if (user != null) {
                    transaction.update(viajeRef, "conductorID", user.uid);
                }

                transaction.update(viajeRef,"generoConductor",driver.sexo)
                transaction.update(viajeRef,"id_auto_predeterminado",driver.auto_predeterminado)

                val usuario: MutableMap<String, Any?> = HashMap()
                usuario["nombre"] = Paper.book().read<String>("nombre")
                usuario["apellidoPaterno"] = Paper.book().read<String>("apellidoPaterno")
                usuario["apellidoMaterno"] = Paper.book().read<String>("apellidoMaterno")
                transaction.update(viajeRef, "infoConductor", usuario)

            }
            else{
                // Lost claim: the status is cleared so the success listener skips acceptance;
                // notifications are dismissed, the countdown is stopped and the stored trip id is
                // removed.
                this@SolicitudViaje.status = ""
                val nMgr = getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nMgr.cancelAll()
                countDownTimer.cancel()
                Paper.book().delete("documentoViajePasajero")
                Log.e("secancelo","wawawa")
                // The toast is posted to the main looper so that it is shown from the main thread
                // whichever thread runs the transaction function.
                Handler(Looper.getMainLooper()).post(Runnable {
                    Toast.makeText(applicationContext, "Viaje no disponible", Toast.LENGTH_SHORT).show()
                })

                finish()
            }

            // A Void function has nothing to return; the outcome is passed on through the status
            // field instead.
            null
        }).addOnSuccessListener(OnSuccessListener<Void?> {
            Log.e("TRANS", "Transaction success!")
            Log.e("registra","Guardado Aceptado $status")
            if(status.equals("Aceptado",ignoreCase = true)){
                // Runs once the commit has succeeded, so a lost or failed accept changes nothing
                // here; runOnUiThread runs the drawer changes at once on the main thread.
                runOnUiThread {
                    CajonActivity.switchActivo.isEnabled = false
                    CajonActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    CajonActivity.toolbar.setNavigationIcon(null)
                }
                val nMgr = getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nMgr.cancelAll()

                clearShared()
                countDownTimer.cancel()

                // Sticky post, so a subscriber that registers later still receives the accepted
                // trip id with codigo 2.
                var codigoApp= CodigoApp()
                codigoApp.codigo = 2
                codigoApp.comentario = "viajeAceptado"
                codigoApp.idViaje = idViaje
                EventBus.getDefault().postSticky(codigoApp)

                Log.e("OnLifecycleEvent","Solicitud "+AppLifecycleObserver.activo)
                // When AppLifecycleObserver.activo is false, Splash is started before this
                // activity finishes.
                if (AppLifecycleObserver.activo) {
                    Log.e("OnLifecycleEvent","Dentro del if")
                } else {
                    Log.e("OnLifecycleEvent","Dentro del else")
                    startActivity(Intent(applicationContext, Splash::class.java))
                }
                finish()
                // Notifies the rider of the acceptance when a token is present, then updates the
                // location for the active trip.
                tokenRider?.let {
                    FuncionesSolicitud().enviarNotificacionxToken(tokenRider)
                }
                FuncionesSolicitud().actualizarUbicacionViajeActivo()
            }

        }).addOnFailureListener(OnFailureListener { e ->
            Log.e("TRANS", "Transaction failure.", e)
            // On failure the countdown is not cancelled, so the request stays on screen until it
            // times out or is tried again.
            Toast.makeText(applicationContext, "No se pudo aceptar el viaje", Toast.LENGTH_SHORT).show()
        })
    }
}
