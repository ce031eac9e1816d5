/*
 * Exercises the trip history list and the trip detail screen against seeded Firestore data, in a
 * fixed time zone. abrirJunio2025 opens ListadoHistorial, checks that the year spinner starts at
 * the registration year stored in Paper, and selects 2025 and June. The list then holds one header
 * row per local day, followed by that day's trips, newest day first. Each trip row and the detail
 * screen request a static map image through Picasso; mapasPedidos installs a Picasso singleton
 * whose handler only records the requested URLs. Extra trips are merged into the month's index
 * document to check status labels, day grouping and rebuilding on change.
 */
package historial

import android.content.Intent
import android.view.View
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.SetOptions
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler
import historial.detalle.DetalleViaje
import historial.listado_historial.ListadoHistorial
import io.paperdb.Paper
import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import soporte.*
import java.time.Instant
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList

/** The history of the seed driver (signed up in 2024) with June 2025 picked in its spinners. */
fun abrirJunio2025(): Pair<ListadoHistorial, RecyclerView> {
    val h = Robolectric.buildActivity(ListadoHistorial::class.java).setup().get()
    esperar { true }
    val anios = h.findViewById<Spinner>(R.id.spinnerAnioViajes)
    // The years run from 2024 because iniciar stores a 2024 fecha_registro in Paper. The last year
    // follows the clock, so the expected list is built from the current year.
    assertEquals((2024..Calendar.getInstance()[Calendar.YEAR]).toList(), (0 until anios.count).map { anios.getItemAtPosition(it) })
    // Position 1 is 2025, since 2024 sits at position 0.
    anios.setSelection(1)
    esperar { true }
    val meses = h.findViewById<Spinner>(R.id.spinnerMesViajes)
    assertEquals(12, meses.count)
    // Month position 5 is June, counting January as 0 in the 12-entry spinner.
    meses.setSelection(5)
    return h to h.findViewById(R.id.recycler_view)
}

/** Trip history (ListadoHistorial: sections per day, year/month spinners) and trip detail (DetalleViaje). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HistorialTest {
    private val zona = TimeZone.getDefault()
    /**
     * The June 2025 index document, keyed year-month without zero padding. It holds trips as a map
     * keyed by trip id.
     */
    private val indiceJunio = "Conductores/conductorSeed01/Viajes_Indices/2025-6"

    @Before
    fun iniciar() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"))
        iniciarStandIns()
        FirebaseAuth.getInstance().signInWithEmailAndPassword("carlos.ramirez@example.com", "Conduce2025")
        // As CajonActivity at sign-in.
        Paper.book().write("fecha_registro", fecha("2024-03-15T17:00:00Z").toDate())
    }

    @After
    fun terminar() = TimeZone.setDefault(zona)

    /**
     * Parses an ISO instant in UTC, so which day a trip lands on depends only on the default zone
     * set in iniciar.
     */
    private fun fecha(iso: String) = Timestamp(Date.from(Instant.parse(iso)))

    /**
     * Builds one entry of the month index, the trip id mapped to its fields, so several calls can
     * be joined with + and merged into the document.
     */
    private fun viaje(id: String, cuando: String, status: String, total: Double) = mapOf(id to mapOf(
        "id_viaje" to id, "fecha_registro" to fecha(cuando), "status" to status, "ratingConductor" to 0L, "ubicacionPasajero" to id,
        "ubicacionCalle" to "Calle $id", "destinoCalle" to "Destino $id", "total" to total,
        "coordenadasOrigenPasajero" to GeoPoint(25.5, -103.4), "coordenadasDestinoPasajero" to GeoPoint(25.6, -103.5)))

    /**
     * The detail screen takes the trip id from the idViaje extra. Waiting for its title makes sure
     * the trip has loaded before other labels are read.
     */
    private fun detalle(id: String) = Robolectric.buildActivity(DetalleViaje::class.java,
        Intent(RuntimeEnvironment.getApplication(), DetalleViaje::class.java).putExtra("idViaje", id)).setup().get().also { d ->
        esperar { d.findViewById<TextView>(R.id.lblViaje).text.toString() == "Viaje $id" }
    }

    /** The URLs that Picasso is asked to load from now on; none is fetched. */
    private fun mapasPedidos() = CopyOnWriteArrayList<String>().also { urls ->
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        // setSingletonInstance refuses when a singleton already exists, which is why the private
        // field is cleared just before it.
        Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).addRequestHandler(object : RequestHandler() {
            // Returning the result of add claims every request while recording its URL; load then
            // returns null, so no image ever arrives.
            override fun canHandleRequest(data: Request) = urls.add(data.uri.toString())
            override fun load(request: Request, networkPolicy: Int): Result? = null
        }).build())
    }

    @Test
    fun historialDelMesPorDiaYAbreDetalle() {
        val urls = mapasPedidos()
        val (h, rv) = abrirJunio2025()
        // filas is given the number of rows to read: two day headers and one trip under each,
        // newest day first.
        assertEquals(listOf("Junio 4 2025", "Calz. Colón 250|Av. Juárez 1200|$68.60",
            "Junio 2 2025", "Av. Morelos 1050|Blvd. Independencia 3500|$82.20"), filas(rv, 4))
        // Each row's map is centred between the trip's origin and destination.
        esperar { urls.any { "center=${(25.558 + 25.539) / 2},${(-103.431 - 103.447) / 2}&" in it } }
        // Rows 1 and 3 are the two trips; each rating bar shows that trip's stored rating.
        assertEquals(listOf(4f, 5f), listOf(1, 3).map { rv.getChildAt(it).findViewById<RatingBar>(R.id.ratingBar).rating })

        // Tapping the first trip's card starts DetalleViaje with that trip's id in the idViaje
        // extra.
        rv.getChildAt(1).findViewById<View>(R.id.cardView).performClick()
        val intent = shadowOf(h).nextStartedActivity
        assertEquals(DetalleViaje::class.java.name, intent.component!!.className)
        assertEquals("viajeSeed0002", intent.getStringExtra("idViaje"))
    }

    @Test
    fun seccionesPorDiaLocalConEstadoYSinDuplicarAlCambiar() {
        val db = FirebaseFirestore.getInstance()
        // 03:00 UTC on June 3 is still June 2 on the device; the trip in progress joins June 4.
        db.document(indiceJunio).set(viaje("viajeC", "2025-06-03T03:00:00Z", "Cancelado", 35.5) +
            viaje("viajeD", "2025-06-05T01:00:00Z", "En Curso", 40.0), SetOptions.merge())
        val (_, rv) = abrirJunio2025()
        // Trips in states such as En Curso or Cancelado show their status as an extra column in
        // the row, which finished seed trips do not have.
        assertEquals(listOf("Junio 4 2025", "Calle viajeD|Destino viajeD|En Curso|$40.00", "Calz. Colón 250|Av. Juárez 1200|$68.60",
            "Junio 2 2025", "Calle viajeC|Destino viajeC|Cancelado|$35.50", "Av. Morelos 1050|Blvd. Independencia 3500|$82.20"), filas(rv, 6))
        // Row 4 is the cancelled trip. Its rating bar is INVISIBLE, which still keeps its space in
        // the row.
        assertEquals(View.INVISIBLE, rv.getChildAt(4).findViewById<RatingBar>(R.id.ratingBar).visibility)

        // A trip added while the list is open rebuilds it once.
        db.document(indiceJunio).set(viaje("viajeE", "2025-06-10T18:00:00Z", "Fin Viaje", 50.0), SetOptions.merge())
        // Eight rows means three headers and five trips. Keeping only rows without | leaves the
        // headers, each appearing once, so the old sections were not kept beside the rebuilt ones.
        assertEquals(listOf("Junio 10 2025", "Junio 4 2025", "Junio 2 2025"), filas(rv, 8).filter { !it.contains('|') })
    }

    @Test
    fun detalleMuestraDatosYMapa() {
        val urls = mapasPedidos()
        val d = detalle("viajeSeed0001")
        // The expected strings include the screen's own formatting, such as 0:16:0 for the time
        // and both $82.2 and $65.76 money styles. A change in any label's format breaks this list.
        assertEquals(listOf("0:16:0", "02-06-2025", "09:30", "25.0", "$ 2.0 por min.", "$ 7.0 por km", "$82.2", "~ 3.4", "$65.76", "Ana", "Av. Morelos 1050"),
            listOf(R.id.lblTiempo, R.id.lblFechaRegistro, R.id.lblHora, R.id.lblTarifa, R.id.lblPorMin, R.id.lblPorKM, R.id.lblTotal, R.id.lblKM,
                R.id.lblGananciaTotal, R.id.lblNomprePasajero, R.id.lblOrigen).map { d.findViewById<TextView>(it).text.toString() })
        assertEquals(5f, d.findViewById<RatingBar>(R.id.ratingBar2).rating)
        esperar { urls.isNotEmpty() }
        // The map is 800x400, centred at the midpoint of pickup and destination, with one marker
        // for each and the key from CommonClass. %7C is the URL-encoded | that separates a
        // marker's icon from its coordinates.
        assertEquals("https://maps.googleapis.com/maps/api/staticmap?size=800x400&center=${(25.544 + 25.56) / 2},${(-103.419 - 103.44) / 2}" +
            "&markers=icon:https://pins.example/marcadores/pin_2.png%7C25.544,-103.419" +
            "&markers=icon:https://pins.example/marcadores/pin_1.png%7C25.56,-103.44&key=" + CommonClass().KEY_DIBUJAR_RUTA, urls.first())
    }
}
