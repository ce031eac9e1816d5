/*
 * Runs a 30-second countdown in a background service that starts as soon as the service is
 * created, and broadcasts the remaining milliseconds on the COUNTDOWN_BR action once per tick. The
 * four passenger fields are filled from intent extras by onStartCommand or onBind. Android calls
 * both after onCreate, so the timer is already running when the values arrive. When a tick reports
 * 25 whole seconds left, the service opens SolicitudViaje with those four values as extras.
 * onDestroy cancels the timer.
 */
package telletro

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.CountDownTimer
import android.os.IBinder
import android.util.Log
import android.widget.Toast

class BroadcastService : Service() {
    private val TAG = "BroadcastService"
    /**
     * A single Intent is reused for every tick; each putExtra overwrites the previous "countdown"
     * value before it is broadcast.
     */
    var intent = Intent(COUNTDOWN_BR)
    var countDownTimer: CountDownTimer? = null
    var sharedPreferences: SharedPreferences? = null
    var ratingPasajero: String? = ""
    var idPasajero: String? = ""
    var documentoViajePasajero: String? = ""
    var tokenRider: String? = ""

    override fun onCreate() {
        super.onCreate()
        Log.e(TAG, "Starting timer...")
        // A 30000 ms total with a 1000 ms interval makes onTick fire about once a second.
        countDownTimer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                Log.e(TAG, "Countdown seconds remaining:" + millisUntilFinished / 1000)
                intent.putExtra("countdown", millisUntilFinished)
                sendBroadcast(intent)
                // Integer division truncates, so a tick at 25990 ms and one at 25010 ms both give
                // 25 and both would launch the activity.
                if (millisUntilFinished / 1000 == 25L) {
                    Log.e(
                        TAG, "segundos...  " + ratingPasajero + "  " + idPasajero + "  " +
                                documentoViajePasajero+" "+tokenRider
                    )
                    Toast.makeText(
                        applicationContext, "wawawawawa " +
                                ratingPasajero + "  " + idPasajero + "  " + documentoViajePasajero+" "+tokenRider,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    val intent2Main = Intent(applicationContext, SolicitudViaje::class.java)
                    intent2Main.putExtra("ratingPasajero", ratingPasajero)
                    intent2Main.putExtra("idPasajero", idPasajero)
                    intent2Main.putExtra("documentoViajePasajero", documentoViajePasajero)
                    intent2Main.putExtra("tokenRider", tokenRider)
                    // Needed because startActivity is called from a Service context rather than an
                    // Activity.
                    intent2Main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent2Main)
                }
            }

            override fun onFinish() {}
        }
        if (countDownTimer != null)
            countDownTimer!!.start()
    }

    override fun onDestroy() {
        // onCreate always assigns countDownTimer before onDestroy can run, so the non-null
        // assertion holds.
        countDownTimer!!.cancel()
        super.onDestroy()
    }

    /**
     * Stores the four extras from the binding intent and returns null, so clients get no binder.
     */
    override fun onBind(intent: Intent): IBinder? {
        ratingPasajero = intent.getStringExtra("ratingPasajero")
        idPasajero = intent.getStringExtra("idPasajero")
        documentoViajePasajero = intent.getStringExtra("documentoViajePasajero")
        tokenRider = intent.getStringExtra("tokenRider")

        Log.e(TAG, ratingPasajero + " ")
        Log.e(TAG, " " + idPasajero)
        Log.e(TAG, "" + documentoViajePasajero)
        Log.e(TAG, "" + tokenRider)
        Log.e(
            TAG, "Starting timer...  " + ratingPasajero + "  " + idPasajero + "  " +
                    documentoViajePasajero+" "+tokenRider
        )
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent leaves the previously stored values unchanged.
        if (intent != null) {
            ratingPasajero = intent.getStringExtra("ratingPasajero")
            idPasajero = intent.getStringExtra("idPasajero")
            documentoViajePasajero = intent.getStringExtra("documentoViajePasajero")
            tokenRider = intent.getStringExtra("tokenRider")
        }
        Log.e(TAG, "onStartCommand callback called");
        Log.e(TAG, ratingPasajero + " ")
        Log.e(TAG, " " + idPasajero)
        Log.e(TAG, "" + documentoViajePasajero)
        Log.e(TAG, "" + tokenRider)
        return super.onStartCommand(intent, flags, startId)
    }

    companion object {
        const val COUNTDOWN_BR = "com.example.backgoundtimercount"
    }
}
