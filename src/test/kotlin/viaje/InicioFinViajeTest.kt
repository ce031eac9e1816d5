/*
 * Covers the stretch from starting an accepted trip to the end of that trip. iniciar places the
 * driver next to the pickup, accepts the trip and taps start. It then waits for status "En Curso"
 * and for a route that ends at the destination; every test begins from there with its own trip id.
 * From there the tests finish normally and follow the result into the rating, history and earnings
 * screens. Others finish outside the end radius, reopen the app mid-trip, or change the trip
 * document's status from outside to see how the map reacts.
 */
package viaje

import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import bridevio.CalificaCliente
import cajon.CajonActivity
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.GeoPoint
import ganancias.Ganancias
import historial.abrirJunio2025
import me.ithebk.barchart.BarChart
import modelo.CodigoApp
import mx.honeymustard.appzounydriver.R
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import soporte.esperar
import soporte.filas
import soporte.textos

/** Starting and finishing the trip, rating the rider; and the statuses that end it otherwise. */
class InicioFinViajeTest : ConConductor() {

    private fun iniciar(id: String) {
        // 25.5441 lies about 11 m north of the pickup at 25.544, -103.419, so the driver starts
        // where the rider waits.
        conductor(25.5441, -103.419).aceptado(id)
        c.vista(R.id.btnIniciarViaje).performClick()
        // A route whose last point is the destination shows that the map switched from the pickup
        // route to the trip route.
        esperar { viaje(id)["status"] == "En Curso" && c.gmap.polylines.any { it.points.last() == LatLng(25.56, -103.44) } }
    }

    @Test
    @Config(qualifiers = "h2000dp")
    fun iniciarFinalizarYCalificar() {
        iniciar("f1")
        assertTrue("En Curso" in avisos())
        assertEquals(View.VISIBLE, c.vista(R.id.relativeFinViaje).visibility)
        // Two fixes along the way before finishing; kmReal below is measured over these points.
        c.mover(25.552, -103.43)
        c.mover(25.5595, -103.4395)
        c.vista(R.id.btnFinalizar).performClick()
        esperar { "Fin Viaje" in avisos() }
        val v = viaje("f1")
        // total equals costoAproximado from crearViaje, and finDentroRadio is true because the
        // last fix is roughly 75 m from the destination at 25.56, -103.44.
        assertEquals(listOf("Fin Viaje", 80.5, true, GeoPoint(25.5595, -103.4395)),
            listOf("status", "total", "finDentroRadio", "coordenadaFinViaje").map { v[it] })
        assertEquals(1266.0, v["kmReal"] as Double, 5.0) // metros entre los puntos del viaje
        val cal = Robolectric.buildActivity(CalificaCliente::class.java, c.abierta(CalificaCliente::class.java)).setup().get()
        val ganancia = cal.findViewById<TextView>(R.id.lblTotalGanancia)
        esperar { cal.findViewById<TextView>(R.id.lblTotal).text == "Total $80.50" }
        // The driver's earning is the total times porcentaje_ganancia_conductor: 80.5 × 0.8 =
        // 64.40.
        esperar { ganancia.text == "Total Ganancia $64.40" }
        cal.findViewById<RatingBar>(R.id.rating).rating = 4f
        cal.findViewById<EditText>(R.id.txtComentarios).setText("Muy amable")
        cal.findViewById<View>(R.id.btnGuardarRating).performClick()
        // The 4-star rating comes back from Firestore as the Double 4.0.
        assertEquals(listOf(4.0, "Muy amable"), viaje("f1").let { listOf(it["ratingCliente"], it["comentariosAlPasajero"]) })
        esperar { cal.isFinishing }
        val (_, historial) = abrirJunio2025()
        // Of the first six history rows, rows 2 and 3 are the day header and this trip, written as
        // pickup|destination|total.
        assertEquals(listOf("Junio 3 2025", "Av. Morelos 1050|Blvd. Independencia 3500|$80.50"), filas(historial, 6).subList(2, 4))
        val g = Robolectric.buildActivity(Ganancias::class.java).setup().get()
        // Ganancias picks the earnings period from a CodigoApp event; postSticky reaches
        // subscribers that are already registered as well as later ones, so posting after setup
        // still works.
        EventBus.getDefault().postSticky(CodigoApp().apply { codigo = 12; idGanancia = "2025-S23" })
        esperar { g.findViewById<TextView>(R.id.lblTotalGanancia).text == "$185.04" }
        // The period total is larger than this trip alone, but bar 1 of the chart holds exactly
        // this trip's 64.40.
        assertEquals("$64.40", g.findViewById<BarChart>(R.id.bar_chart_vertical).getBar(1).barText)
    }

    @Test
    fun finFueraDelRadioConfigurado() {
        iniciar("f2")
        c.mover(25.5564, -103.44) // ~400 m del destino: fuera de 300 (configurado), dentro de 500 (por omisión)
        c.vista(R.id.btnFinalizar).performClick()
        esperar { viaje("f2")["status"] == "Fin Viaje" }
        // The trip still ends as Fin Viaje outside the radius; only the flag records that it ended
        // outside.
        assertEquals(false, viaje("f2")["finDentroRadio"])
    }

    @Test
    fun viajeEnCursoSeRetomaAlEntrar() {
        iniciar("f4")
        // A fresh CajonActivity must rebuild the running trip from stored state: the finish panel,
        // the route to the destination, and an online switch that can't be used.
        c.reabrir()
        esperar { c.vista(R.id.relativeFinViaje).visibility == View.VISIBLE && c.gmap.polylines.any { it.points.last() == LatLng(25.56, -103.44) } }
        assertFalse(CajonActivity.switchActivo.isEnabled)
    }

    @Test
    fun pagoRechazadoMuestraErrorYLimpiaElMapa() {
        iniciar("f3")
        // Only the status field changes, from outside the app, and the map must react through its
        // listener on the trip document.
        db.document("Viajes/f3").update("status", "Cancelado_pago")
        esperar { c.vista(R.id.relativeFinViaje).visibility == View.GONE }
        // The dialog holds exactly these three texts, title, message and button, in this order.
        assertEquals(listOf("Error al realizar pago", "Viaje Cancelado", "Aceptar"), textos(ShadowDialog.getLatestDialog().window!!.decorView))
        esperar { c.gmap.polylines.isEmpty() }
    }

    @Test
    fun elRecorridoDeUnViajeCanceladoNoCuentaEnElSiguiente() {
        iniciar("f5")
        // A detour of several kilometres during f5; if that distance were carried over into the
        // next trip, f6's kmReal would end up far above 1266.
        c.mover(25.60, -103.50)
        db.document("Viajes/f5").update("status", "Cancelado", "cancelo", "Pasajero")
        esperar { c.vista(R.id.relativeFinViaje).visibility == View.GONE }
        // Back beside the pickup, which crearViaje gives to f6 as well, so f6 runs along the same
        // points as iniciarFinalizarYCalificar and must measure the same distance.
        c.mover(25.5441, -103.419)
        c.solicitud("f6").get().findViewById<View>(R.id.btnAceptar).performClick()
        esperar { c.texto(R.id.lblNomprePasajero) == "Ana" && c.gmap.polylines.isNotEmpty() }
        c.vista(R.id.btnIniciarViaje).performClick()
        esperar { viaje("f6")["status"] == "En Curso" }
        c.mover(25.552, -103.43)
        c.mover(25.5595, -103.4395)
        c.vista(R.id.btnFinalizar).performClick()
        esperar { viaje("f6")["status"] == "Fin Viaje" }
        assertEquals(1266.0, viaje("f6")["kmReal"] as Double, 5.0)
    }
}
