/*
 * entrarComoConductor signs in through Login with the seed driver's credentials and waits for the
 * activity Login starts. It checks that this activity is CajonActivity and builds it from that
 * same intent, so other tests can start from a signed-in drawer. The test then waits for the
 * MapaConductor fragment and a map style, and checks the camera's starting latitude and zoom.
 */
package arranque

import android.content.Intent
import android.view.View
import android.widget.EditText
import cajon.CajonActivity
import com.google.android.gms.maps.SupportMapFragment
import login.Login
import mx.honeymustard.appzounydriver.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import privino.MapaConductor
import soporte.esperar
import soporte.iniciarStandIns
import soporte.ubicarConductor

/** Signs in from Login as the seed driver and opens the screen Login starts (CajonActivity). */
internal fun entrarComoConductor(): CajonActivity {
    ubicarConductor(iniciarStandIns())
    val login = Robolectric.buildActivity(Login::class.java).setup().get()
    login.findViewById<EditText>(R.id.txtCorreo).setText("carlos.ramirez@example.com")
    login.findViewById<EditText>(R.id.txtPassword).setText("Conduce2025")
    login.findViewById<View>(R.id.btnLogin).performClick()
    var intent: Intent? = null
    // Sign-in finishes asynchronously, so the started activity is polled until one appears instead
    // of being read once after the click.
    esperar { intent = shadowOf(login).nextStartedActivity; intent != null }
    assertEquals(CajonActivity::class.java.name, intent!!.component!!.className)
    return Robolectric.buildActivity(CajonActivity::class.java, intent).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class InicioSesionTest {

    @Test
    fun conductorEntraAlCajonConMapa() {
        val cajon = entrarComoConductor()
        var mapa: MapaConductor? = null
        // The drawer adds MapaConductor after it opens, so the fragment and its view are awaited
        // before the inner map is looked up.
        esperar { mapa = cajon.supportFragmentManager.findFragmentById(R.id.container) as? MapaConductor; mapa?.view != null }
        val gmap = (mapa!!.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).map
        esperar { gmap.mapStyle != null }
        // Latitude is compared with a tolerance of 1e-6. Zoom is compared exactly as the Float 15.
        assertEquals(25.544, gmap.cameraPosition.target.latitude, 1e-6)
        assertEquals(15f, gmap.cameraPosition.zoom)
        assertFalse(cajon.isFinishing)
    }
}
