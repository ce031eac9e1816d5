package viaje

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cajon.CajonActivity
import com.google.android.gms.maps.SupportMapFragment
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import login.Login
import modelo.DatosMensaje
import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import privino.MapaConductor
import remoto.WS
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import soporte.esperar
import soporte.iniciarStandIns
import soporte.ubicarConductor
import standins.StandIns
import telletro.BroadcastService
import telletro.SolicitudViaje
import java.time.Duration
import java.time.Instant
import java.util.Date

val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

/** Trip [id] as a rider's app creates it on Tuesday 3 June 2025: pickup at Av. Morelos, destination 2.7 km away. */
fun crearViaje(id: String, vararg campos: Pair<String, Any?>) = db.document("Viajes/$id").set(mapOf(
    "status" to "Solicitud", "pasajeroID" to "pasajeroSeed01", "coordenadasOrigenPasajero" to GeoPoint(25.544, -103.419),
    "coordenadasDestinoPasajero" to GeoPoint(25.56, -103.44), "ubicacionPasajero" to "Av. Morelos 1050",
    "ubicacionCalle" to "Av. Morelos 1050", "destinoCalle" to "Blvd. Independencia 3500", "costoAproximado" to 80.5,
    "porcentaje_ganancia_conductor" to 0.8, "fecha_registro" to Timestamp(Date.from(Instant.parse("2025-06-03T18:00:00Z")))
) + campos)

fun viaje(id: String): Map<String, Any?> = db.document("Viajes/$id").get().result.data.orEmpty()

/** Each push the riders got: its "status", or its "message" when it has none. */
fun avisos() = StandIns.mensajes.map { (it["data"] as Map<*, *>).let { d -> d["status"] ?: d["message"] } }

fun avanzar(segundos: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos))

/** Closes the driver's main screen after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class ConConductor {
    lateinit var c: Conductor

    fun conductor(lat: Double = 25.55, lng: Double = -103.42, antes: () -> Unit = {}) = Conductor(lat, lng, antes).also { c = it }

    @After
    fun cerrar() {
        if (::c.isInitialized) c.cajon.pause().stop().destroy()
    }
}

/** The seed driver signed in from Login, on CajonActivity with its map, located at [lat], [lng]. */
class Conductor(lat: Double, lng: Double, antes: () -> Unit) {
    val app = iniciarStandIns()
    var cajon: ActivityController<CajonActivity>
        private set
    private var fix = 1L

    init {
        // As in a new process: no EventBus subscribers or sticky events, no notices sent yet
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        MapaConductor.notificacionEnviada = false
        MapaConductor.notificacionEnviadaArrivo = false
        antes()
        ubicarConductor(app, lat, lng)
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<EditText>(R.id.txtCorreo).setText("carlos.ramirez@example.com")
        login.findViewById<EditText>(R.id.txtPassword).setText("Conduce2025")
        login.findViewById<View>(R.id.btnLogin).performClick()
        cajon = Robolectric.buildActivity(CajonActivity::class.java, abierta(CajonActivity::class.java)).setup()
        esperar { mapa.view != null && gmap.cameraUpdateCount > 0 }
        mover(lat, lng)
    }

    val mapa get() = cajon.get().supportFragmentManager.findFragmentById(R.id.container) as MapaConductor
    val gmap get() = (mapa.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).map
    fun vista(id: Int): View = mapa.requireView().findViewById(id)
    fun texto(id: Int) = (vista(id) as TextView).text.toString()
    fun infoDriver(clave: String) = app.getSharedPreferences("infoDriver", 0).getBoolean(clave, false)

    /** The next activity the app started, once it is of [clase]. */
    fun abierta(clase: Class<*>): Intent {
        var intent: Intent? = null
        esperar { intent = shadowOf(app).nextStartedActivity; intent?.component?.className == clase.name }
        return intent!!
    }

    /** Closes CajonActivity and opens it again, as when the driver comes back to the app. */
    fun reabrir() {
        cajon.pause().stop().destroy()
        cajon = Robolectric.buildActivity(CajonActivity::class.java).setup()
    }

    fun enLinea() {
        CajonActivity.switchActivo.performClick()
        esperar { infoDriver("onLine") }
    }

    /** A GPS fix at [lat], [lng], 10 s after the previous one. */
    fun mover(lat: Double, lng: Double) {
        fix++
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = fix * 10_000; elapsedRealtimeNanos = fix * 10_000_000_000
        })
        esperar { true }
    }

    /** A rider's request for trip [id] sent to this driver's token through the FCM endpoint; the intent BroadcastService got. */
    fun enviarSolicitud(id: String): Intent? {
        val token = db.document("Conductores/conductorSeed01").get().result.getString("token")
        Retrofit.Builder().baseUrl(CommonClass.URL_FCM).addConverterFactory(GsonConverterFactory.create()).build().create(WS::class.java)
            .enviarNotificacionToken(DatosMensaje(token, mapOf("tipo" to "solicitud", "documentoViajePasajero" to id,
                "tokenRider" to "fcmTokenPasajeroSeed01", "ratingPasajero" to "5", "idPasajero" to "pasajeroSeed01"))).execute()
        esperar { true }
        return generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == BroadcastService::class.java.name }
    }

    /** Trip [id] requested and shown by SolicitudViaje, which BroadcastService opens 5 s after it starts. */
    fun solicitud(id: String): ActivityController<SolicitudViaje> {
        crearViaje(id)
        Robolectric.buildService(BroadcastService::class.java, enviarSolicitud(id)!!).create().startCommand(0, 1)
        avanzar(5)
        val s = Robolectric.buildActivity(SolicitudViaje::class.java, abierta(SolicitudViaje::class.java)).setup()
        esperar { (s.get().findViewById<TextView>(R.id.lblTime)).text.startsWith("Llegada") }
        return s
    }

    /** Trip [id] accepted, with the rider's panel and the route to the pickup on the map. */
    fun aceptado(id: String) {
        enLinea()
        solicitud(id).get().findViewById<View>(R.id.btnAceptar).performClick()
        esperar { texto(R.id.lblNomprePasajero) == "Ana" && gmap.polylines.isNotEmpty() }
    }
}
