/*
 * Checks the pickup phase on MapaConductor once a request is accepted. The tests look at the route
 * and circles drawn, the intent for outside navigation, and the recentring button. They also check
 * the rider notices sent at configured distances, and that a route service the app can't reach
 * doesn't crash the app. The distances in the comments are straight-line gaps from the driver's
 * fix to the pickup at 25.544, -103.419.
 */
package viaje

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import soporte.esperar

/** The pickup on the map (privino.MapaConductor). */
class RecogidaTest : ConConductor() {

    @Test
    fun recogidaConPasajeroRutaCirculosNavegacionYUbicacion() {
        // The antes block runs before login: it sets the driver's navegador to 1 and registers a
        // maps launcher activity, so that btnNavegar has an app to open.
        conductor {
            db.document("Conductores/conductorSeed01").update("navegador", 1)
            val maps = ComponentName("com.google.android.apps.maps", "Maps")
            shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
                addActivityIfNotPresent(maps)
                addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
        }.aceptado("r1")
        val g = c.gmap
        assertEquals("Llegada en: 1 Min", c.texto(R.id.lblTiempo))
        val ruta = g.polylines.single().points
        assertEquals(listOf(LatLng(25.55, -103.42), LatLng(25.544, -103.419)), listOf(ruta.first(), ruta.last()))
        val circulos = g.circles.map { it.center to it.radius }
        // The 150 m circle is centred on the pickup and the 4000 m circle on the driver; the
        // list's text serves as the failure message.
        assertTrue(circulos.toString(), LatLng(25.544, -103.419) to 150.0 in circulos && LatLng(25.55, -103.42) to 4000.0 in circulos)

        c.vista(R.id.btnNavegar).performClick()
        // The started intent carries a google.navigation URI built from the pickup coordinates.
        assertEquals(Uri.parse("google.navigation:q=25.544,-103.419"), shadowOf(c.app).nextStartedActivity.data)

        // The camera is first moved far away, so the tap below has to recentre it on the driver's
        // fix.
        g.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(0.0, 0.0), 3f))
        c.vista(R.id.imgMyUbicacion).performClick()
        assertEquals(LatLng(25.55, -103.42), g.cameraPosition.target)
    }

    @Test
    fun avisosDeCercaYLlegadaALasDistanciasConfiguradas() {
        conductor().aceptado("r2")
        c.mover(25.5451, -103.419) // ~122 m: dentro de 150 (configurado), fuera de 100 (por omisión)
        esperar { "EstoyPorLlegar" in avisos() }
        // At the near distance the start-trip panel takes the place of the pickup panel.
        assertEquals(View.VISIBLE, c.vista(R.id.relativeIniciarViaje).visibility)
        assertEquals(View.GONE, c.vista(R.id.relativeRecoger).visibility)
        c.mover(25.54432, -103.419) // ~35 m: dentro de 40, fuera de 30
        esperar { "Llegue" in avisos() }
        // A final fix even closer to the pickup must send nothing new: the full list shows each
        // notice once, after the acceptance notice.
        c.mover(25.5441, -103.419)
        Thread.sleep(300)
        esperar { true }
        assertEquals(listOf("Tu zouny está en camino", "EstoyPorLlegar", "Llegue"), avisos())
    }

    @Test
    fun sinServicioDeRutasLaRecogidaSigueSinCerrarLaApp() {
        val caidas = mutableListOf<Throwable>()
        val previo = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions from any thread are collected instead of ending the run; the
        // previous handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> caidas.add(e) }
        try {
            conductor().enLinea()
            val s = c.solicitud("r3")
            // Set after the request is shown and before it is accepted, so only the route lookup
            // that follows acceptance fails.
            CommonClass.URL_DIRECCIONES = "http://127.0.0.1:1/" // sin conexión con el servicio de rutas
            s.get().findViewById<View>(R.id.btnAceptar).performClick()
            esperar { c.texto(R.id.lblNomprePasajero) == "Ana" }
            // Waits for either a crash or the arrival text; the list must still be empty
            // afterwards.
            esperar { caidas.isNotEmpty() || c.texto(R.id.lblTiempo).startsWith("Llegada") }
            assertEquals(emptyList<Throwable>(), caidas)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previo)
        }
    }
}
