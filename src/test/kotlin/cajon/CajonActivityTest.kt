/*
 * Robolectric tests of CajonActivity, reached the way a user reaches it. abrir signs in through
 * Login, takes the intent Login starts, builds the drawer screen from it and waits for the header
 * name. Every controller built is kept in controles so that cerrar can tear them down newest first
 * and clear sticky EventBus events before the next test. Going online is driven through the switch
 * and confirmed by the infoDriver onLine flag and the ConductoresActivos/conductorSeed01 document
 * that activo reads. Tests set db.refuses and reset it to null to make writes to
 * ConductoresActivos/ fail and recover.
 */
package cajon

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import io.paperdb.Paper
import login.Login
import mx.honeymustard.appzounydriver.R
import navegacion.Navegacion
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import privino.MapaConductor
import service_location.LocationUpdatesService
import service_location.Utils
import soporte.esperar
import soporte.esperarCierre
import soporte.iniciarStandIns
import soporte.pausarCuadros
import soporte.textos
import soporte.ubicarConductor
import java.io.File
import java.time.Duration
import java.util.Date

/** The main screen: the drawer, going online and offline, location fixes on the map, and its guards. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CajonActivityTest {

    /**
     * Set by abrir; fijar, conectar and the assertions use it for system services and preferences,
     * so they work only after abrir.
     */
    private lateinit var app: Application
    /**
     * Holds every controller a test builds, in build order, for cerrar.
     */
    private val controles = ArrayList<ActivityController<*>>()
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Read anew on each access, so exists() reflects the latest write; taking result assumes the
     * get has completed.
     */
    private val activo get() = db.document("ConductoresActivos/conductorSeed01").get().result

    /** Signs in [correo] on Login (after [antes] prepared the data; Paper kept if [recordar]) and opens the CajonActivity it starts. */
    private fun abrir(correo: String = "carlos.ramirez@example.com", clave: String = "Conduce2025", recordar: Boolean = false, antes: () -> Unit = {}): CajonActivity {
        app = iniciarStandIns()
        ubicarConductor(app)
        // antes runs before Login is built, so its changes are the data the sign-in and the drawer
        // screen read first.
        antes()
        val login = Robolectric.buildActivity(Login::class.java).setup().also { controles.add(it) }.get()
        login.findViewById<EditText>(R.id.txtCorreo).setText(correo)
        login.findViewById<EditText>(R.id.txtPassword).setText(clave)
        if (recordar) login.findViewById<View>(R.id.switchRecordarPass).performClick()
        login.findViewById<View>(R.id.btnLogin).performClick()
        var intent: Intent? = null
        // Polls until Login starts its next activity and keeps that intent, so the drawer screen
        // gets the same extras.
        esperar { intent = shadowOf(login).nextStartedActivity; intent != null }
        val cajon = Robolectric.buildActivity(CajonActivity::class.java, intent).setup().also { controles.add(it) }.get()
        // A non-empty header name signals that the driver document has arrived.
        esperar { (cajon.findViewById<TextView>(R.id.lblNombre)).text.isNotEmpty() }
        return cajon
    }

    @After
    fun cerrar() {
        // Closed newest first, so screens close before the ones that launched them; runCatching
        // lets the remaining controllers close even if one teardown throws.
        controles.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        controles.clear()
        // Removes sticky events so a later test's screen does not receive events posted in this
        // one.
        EventBus.getDefault().removeAllStickyEvents()
    }

    /** A GPS fix 6 s after the previous one (the service asks for one every 5 s). */
    private fun fijar(lat: Double, lon: Double) {
        // The clock moves 6 s first, so each fix lands after the 5 s interval mentioned above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
            // Both timestamps come from the advanced clocks, so the fix carries the time it is
            // delivered at.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        esperar { true }
    }

    private fun conectar(cajon: CajonActivity) {
        cajon.findViewById<View>(R.id.switchActivo).performClick()
        // The click works asynchronously; the onLine flag in the infoDriver preferences is what
        // marks going online as finished.
        esperar { app.getSharedPreferences("infoDriver", 0).getBoolean("onLine", false) }
    }

    private fun opcion(cajon: CajonActivity, posicion: Int) {
        val lista = cajon.findViewById<RecyclerView>(R.id.listaCajon)
        lista.scrollToPosition(posicion)
        // The list is scrolled, measured and laid out by hand at 600 by 2000 px so a holder exists
        // for the position; findViewHolderForAdapterPosition returns null for positions that are
        // not laid out.
        lista.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        lista.layout(0, 0, 600, 2000)
        lista.findViewHolderForAdapterPosition(posicion)!!.itemView.performClick()
    }

    /**
     * Collects the texts of all views in the latest dialog's window.
     */
    private fun textosDialogo() = textos(ShadowDialog.getLatestDialog().window!!.decorView)

    @Test
    fun cabeceraMuestraYSigueAlConductor() {
        val cajon = abrir()
        val nombre = cajon.findViewById<TextView>(R.id.lblNombre)
        assertEquals("Carlos", nombre.text.toString())
        // The profile photo loads asynchronously, so the clock advances 250 ms at a time until a
        // drawable is set.
        esperar { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); cajon.findViewById<ImageView>(R.id.imgFotoPerfil).drawable != null }
        val foto = File.createTempFile("perfil", ".png")
        // An 8×8 PNG in a temp file gives foto_perfil a local file URI that can really be loaded.
        foto.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        db.document("Conductores/conductorSeed01").update(mapOf("nombre" to "Carlos Alberto", "foto_perfil" to "file://${foto.path}"))
        val imagen = cajon.findViewById<ImageView>(R.id.imgFotoPerfil)
        esperar { nombre.text.toString() == "Carlos Alberto" }
        esperar { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); imagen.drawable != null }
        // The header also stores the updated name in Paper under "nombre".
        assertEquals("Carlos Alberto", Paper.book().read<String>("nombre"))
    }

    @Test
    fun cadaOpcionDelMenuAbreSuPantalla() {
        val cajon = abrir()
        // Listed in the drawer's order: position i must start the class at index i.
        val pantallas = listOf("perfil.Perfil", "ganancias.Ganancias", "historial.listado_historial.ListadoHistorial",
            "navegacion.Navegacion", "autos.listado_autos.ListadoVehiculos", "zenrania.DocumentosConductor", "cuenta.Cuenta",
            "taldalio.PreguntasFrecuentes", "ticket.listado.ListadoTikets", "acerca_de.AcercaDe")
        pantallas.forEachIndexed { i, pantalla ->
            opcion(cajon, i)
            assertEquals(pantalla, shadowOf(cajon).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun cerrarSesionDetieneUbicacionYBorraTodo() {
        val cajon = abrir()
        conectar(cajon)
        assertTrue(activo.exists())
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        assertTrue(shadowOf(lm).locationUpdateListeners.isNotEmpty())
        // Position 10, right after the ten screens above, signs out.
        opcion(cajon, 10)
        esperar { !activo.exists() }
        // Signing out removes every location listener, turns off the requesting flag, signs out of
        // Firebase, clears Paper and finishes the screen.
        assertTrue(shadowOf(lm).locationUpdateListeners.isEmpty())
        assertFalse(Utils.requestingLocationUpdates(app))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(Paper.book().read<String>("nombre"))
        assertTrue(cajon.isFinishing)
    }

    @Test
    fun conductorCompletoSeConectaYSeDesconecta() {
        val cajon = abrir()
        conectar(cajon)
        val datos = activo.data!!
        // l stores the position as [latitude, longitude]; genero is copied from the driver.
        assertEquals(listOf(25.544, -103.419), datos["l"])
        assertEquals("H", datos["genero"])
        cajon.findViewById<View>(R.id.switchActivo).performClick()
        // Going offline both deletes the active entry and clears the onLine flag.
        esperar { !activo.exists() && !app.getSharedPreferences("infoDriver", 0).getBoolean("onLine", true) }
    }

    @Test
    fun conectarODesconectarFallidoCierraLaEspera() {
        val cajon = abrir()
        val switch = cajon.findViewById<View>(R.id.switchActivo)
        pausarCuadros()
        // Each tap waits until the latest dialog, the one the switch opens, has closed, whatever
        // the outcome.
        val tocar = { switch.performClick(); esperarCierre(ShadowDialog.getLatestDialog()) }
        db.refuses = { it.startsWith("ConductoresActivos/") }
        // Connecting while the write is refused leaves the switch off and shows an "Error1…"
        // toast.
        tocar()
        assertFalse(CajonActivity.switchActivo.isChecked)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error1"))
        db.refuses = null
        tocar()
        assertTrue(activo.exists())
        db.refuses = { it.startsWith("ConductoresActivos/") }
        // A refused write while online makes disconnecting fail, so the driver stays online with
        // the switch on.
        tocar()
        assertTrue("sigue en línea", CajonActivity.switchActivo.isChecked && activo.exists())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error al desconectar"))
        db.refuses = null
        tocar()
        assertFalse(activo.exists())
        switch.performClick()
        // The driver document is deleted right after the tap, so the connect attempt finds no
        // driver.
        db.document("Conductores/conductorSeed01").delete()
        esperarCierre(ShadowDialog.getLatestDialog())
        assertFalse(CajonActivity.switchActivo.isChecked)
        assertEquals("No se encontró al conductor", ShadowToast.getTextOfLatestToast())
        // Clearing the toasts ensures the next assertion sees a toast raised by the next tap, not
        // this one.
        ShadowToast.reset()
        tocar()
        assertFalse(CajonActivity.switchActivo.isChecked)
        assertEquals("No se encontró al conductor", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun elegirNavegadorNoDesconecta() {
        val cajon = abrir()
        conectar(cajon)
        opcion(cajon, 3)
        val navegacion = Robolectric.buildActivity(Navegacion::class.java, shadowOf(cajon).nextStartedActivity).setup().also { controles.add(it) }.get()
        // Choosing Waze stores navegador = 2 without taking the driver offline.
        navegacion.findViewById<View>(R.id.lblWaze).performClick()
        esperar { (db.document("Conductores/conductorSeed01").get().result.get("navegador") as Number).toInt() == 2 }
        assertTrue(activo.exists())
        navegacion.finish()
        esperar { true }
        // Closing Navegacion leaves the switch on and the driver document still marked online =
        // true.
        assertTrue(CajonActivity.switchActivo.isChecked)
        assertEquals(true, db.document("Conductores/conductorSeed01").get().result.get("online"))
        cajon.findViewById<View>(R.id.switchActivo).performClick()
        esperar { !activo.exists() }
        assertEquals(false, db.document("Conductores/conductorSeed01").get().result.get("online"))
    }

    /** Turns the switch on and returns the button text and the screen it opens, or null when no dialog came. */
    private fun faltantes(cajon: CajonActivity, datos: Map<String, Any?>): Pair<String, Intent>? {
        // Updates conductorSeed02, the driver abrir signed in for this test, so each call fixes
        // one missing item.
        db.document("Conductores/conductorSeed02").update(datos)
        esperar { true }
        // The previous dialog is remembered so a new one can be told apart from it.
        val antes = ShadowDialog.getLatestDialog()
        CajonActivity.switchActivo.performClick()
        // A missing-items dialog is recognised by its lblMensaje view.
        val nuevo = { ShadowDialog.getLatestDialog().takeIf { it !== antes && it.findViewById<View>(R.id.lblMensaje) != null } }
        // Stops at a new dialog, or at the toast shown when nothing is missing but no default car
        // is set.
        esperar { nuevo() != null || ShadowToast.showedToast("Selecciona un auto como predeterminado") }
        // In both cases the switch stays off.
        assertFalse(CajonActivity.switchActivo.isChecked)
        val dialogo = nuevo() ?: return null
        val boton = dialogo.findViewById<TextView>(R.id.btnIrAutos)
        mensaje = dialogo.findViewById<TextView>(R.id.lblMensaje).text.toString()
        boton.performClick()
        return boton.text.toString() to shadowOf(cajon).nextStartedActivity
    }
    /**
     * The message text of the last dialog faltantes found, read by the test after each call.
     */
    private var mensaje = ""

    @Test
    fun conductorSinDocumentosVeLoQueFalta() {
        val cajon = abrir("luis.garcia@example.com", "Registro2025")
        // At first three items are missing, and the button leads to the profile screen.
        var (boton, pantalla) = faltantes(cajon, mapOf("auto_predeterminado" to "autoLuis01"))!!
        for (falta in listOf("La documentación personal", "La documentación del Auto", "Debes tener foto de perfil"))
            assertTrue(mensaje, mensaje.contains(falta))
        assertEquals("Perfil" to "perfil.Perfil", boton to pantalla.component!!.className)
        // With a photo, the button moves on to the personal documents.
        faltantes(cajon, mapOf("foto_perfil" to "gs://standin-bucket/luis.jpg"))!!.let { (b, p) -> boton = b; pantalla = p }
        assertEquals("Documentación personal" to "zenrania.DocumentosConductor", boton to pantalla.component!!.className)
        faltantes(cajon, mapOf("zenrania" to true))!!.let { (b, p) -> boton = b; pantalla = p }
        // The car-documents screen receives the default car, autoLuis01, as its "auto" extra.
        assertEquals("Documentación del auto" to "autos.documentos_auto.DocumentacionVehiculo", boton to pantalla.component!!.className)
        assertEquals("autoLuis01", (pantalla.getSerializableExtra("auto") as modelo.Auto).documentId)
        // With documents complete but a default id of "a1", the button asks the driver to pick a
        // car.
        faltantes(cajon, mapOf("documentos_auto" to true, "auto_predeterminado" to "a1"))!!.let { (b, p) -> boton = b; pantalla = p }
        assertEquals("Seleccionar un auto" to "autos.listado_autos.ListadoVehiculos", boton to pantalla.component!!.className)
        // With no default car, only the toast appears, and the driver never goes online.
        assertEquals(null, faltantes(cajon, mapOf("auto_predeterminado" to null)))
        assertFalse(db.document("ConductoresActivos/conductorSeed02").get().result.exists())
    }

    /**
     * A Date the given number of minutes before now, e.g. hace(50) is 3,000,000 ms earlier.
     */
    private fun hace(minutos: Int) = Date(System.currentTimeMillis() - minutos * 60000L)

    private fun minutosDelBloqueo(): String? =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.lblTiempoRestante)?.text?.toString()

    @Test
    fun cancelacionRecienteBloqueaUnaHora() {
        // A cancellation 50 min ago blocks for the rest of the hour: 60 − 50 = 10 minutes, shown
        // as soon as the screen opens.
        val cajon = abrir { db.document("Conductores/conductorSeed01").update("horaCancelacion", hace(50)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Inténtalo en 10 minutos", minutosDelBloqueo())
        // Moving the cancellation to 20 min ago makes the next tap report 60 − 20 = 40 minutes.
        db.document("Conductores/conductorSeed01").update("horaCancelacion", hace(20))
        ShadowDialog.getLatestDialog().dismiss()
        cajon.findViewById<View>(R.id.switchActivo).performClick()
        esperar { minutosDelBloqueo() == "Inténtalo en 40 minutos" }
        assertFalse(CajonActivity.switchActivo.isChecked)
        assertFalse(activo.exists())
        // At 61 min the hour has passed, so going online succeeds.
        db.document("Conductores/conductorSeed01").update("horaCancelacion", hace(61))
        conectar(cajon)
        assertTrue(activo.exists())
    }

    /**
     * The positions of all markers on the driver map, as a set, so duplicates collapse.
     */
    private fun autos() = MapaConductor.gmap.markers.map { it.position }.toSet()

    @Test
    fun cadaUbicacionMueveElAutoYActualizaAlConductorActivo() {
        val cajon = abrir()
        fijar(25.550, -103.420)
        // Offline, a fix still moves the car marker but writes no active entry.
        assertEquals(setOf(LatLng(25.550, -103.420)), autos())
        assertFalse(activo.exists())
        conectar(cajon)
        fijar(25.552, -103.425)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(setOf(LatLng(25.552, -103.425)), autos())
        // Online, the same fix also updates l in the active entry.
        esperar { activo.get("l") == listOf(25.552, -103.425) }
    }

    @Test
    fun otroInicioDeSesionCierraLaPantalla() {
        val cajon = abrir()
        // Another session token on the driver document finishes the screen and stops
        // LocationUpdatesService.
        db.document("Conductores/conductorSeed01").update("token_sesion", "OTRA")
        esperar { cajon.isFinishing }
        assertEquals(LocationUpdatesService::class.java.name, shadowOf(cajon).nextStoppedService.component!!.className)
        // The controller is destroyed here and removed from controles, so cerrar does not tear it
        // down again.
        controles.removeAt(controles.lastIndex).pause().stop().destroy()
        db.document("Conductores/conductorSeed01").update("nombre", "Carlos Alberto")
        esperar { true }
        // After destruction, a name change must not reach the header.
        assertEquals("la pantalla cerrada ya no escucha", "Carlos", cajon.findViewById<TextView>(R.id.lblNombre).text.toString())
    }

    @Test
    fun sinInternetCierraLaPantalla() {
        val cajon = abrir()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network plus the connectivity broadcast makes the screen finish, stop the
        // service and show the no-internet dialog.
        shadowOf(cm).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        esperar { cajon.isFinishing }
        assertEquals(LocationUpdatesService::class.java.name, shadowOf(cajon).nextStoppedService.component!!.className)
        assertTrue(textosDialogo().contains("Sin conexión a internet"))
    }

    /**
     * Writes a trip for pasajeroSeed01 with the given status and origin and destination points.
     */
    private fun viaje(id: String, status: String) = db.document("Viajes/$id").set(mapOf("id_viaje" to id, "status" to status,
        "pasajeroID" to "pasajeroSeed01", "coordenadasOrigenPasajero" to GeoPoint(25.546, -103.421),
        "coordenadasDestinoPasajero" to GeoPoint(25.56, -103.44)))

    @Test
    fun viajeEnCursoAlIniciarSeReanuda() {
        val cajon = abrir {
            viaje("viajeT5", "Aceptado")
            db.document("Conductores/conductorSeed01").update("viaje_actual", "viajeT5")
        }
        // Resuming the trip disables the switch, which stays checked.
        esperar { !CajonActivity.switchActivo.isEnabled }
        assertTrue(CajonActivity.switchActivo.isChecked)
        assertNull(CajonActivity.toolbar.navigationIcon)
        // The toolbar loses its navigation icon, and the pickup panel is shown.
        esperar { cajon.findViewById<View>(R.id.relativeRecoger).visibility == View.VISIBLE }
    }

    @Test
    fun viajeGuardadoEnPaperSeReanudaYUnoTerminadoNo() {
        // recordar is true so the value written to Paper below is kept through the sign-in.
        abrir(recordar = true) {
            viaje("viajeT5", "En Curso")
            Paper.book().write("documentoViajePasajero", "viajeT5")
        }
        esperar { !CajonActivity.switchActivo.isEnabled }
        // Once the trip resumes, the saved id is removed from Paper.
        assertNull(Paper.book().read<String>("documentoViajePasajero"))
        // Torn down by hand so the second abrir starts with no screens open.
        cerrar()
        // Points viaje_actual at viajeSeed0001, which is not resumed: the switch stays enabled and
        // off.
        abrir { db.document("Conductores/conductorSeed01").update("viaje_actual", "viajeSeed0001") }
        esperar { true }
        assertTrue(CajonActivity.switchActivo.isEnabled)
        assertFalse(CajonActivity.switchActivo.isChecked)
    }
}
