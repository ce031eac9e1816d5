/*
 * Checks choosing a navigation app and what the trip's navigate action launches. The driver's
 * navegador field holds the choice; the assertions tie 0 to no choice, 1 to Google Maps and 2 to
 * Waze. abrir stores a value and opens the Navegacion screen. navegar loads the seed trip, sets
 * its status, and calls FuncionesNavegacion.navegar with the stored driver, returning the activity
 * that was started. With no choice stored, nothing is started and a dialog asks for one.
 */
package navegacion

import android.app.Activity
import android.content.*
import android.content.pm.PackageInfo
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import modelo.Driver
import modelo.Viaje
import mx.honeymustard.appzounydriver.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import privino.FuncionesNavegacion
import soporte.esperar
import soporte.iniciarStandIns

@RunWith(RobolectricTestRunner::class)
class NavegacionTest {

    /**
     * A getter, so each use takes the document from the current Firestore instance set up in
     * abrir.
     */
    private val conductor get() = FirebaseFirestore.getInstance().document("Conductores/conductorSeed01")
    /**
     * Converting through Number accepts the value whether it was stored as Long or Int.
     */
    private fun navegador() = (conductor.get().result.data!!["navegador"] as Number).toInt()

    /** Signs in with [navegador] stored and opens the navigation screen. */
    private fun abrir(navegador: Int): Activity {
        // Resetting here rather than in @Before lets each test store its own choice before the
        // screen opens.
        iniciarStandIns()
        conductor.update("navegador", navegador)
        FirebaseAuth.getInstance().signInWithEmailAndPassword("carlos.ramirez@example.com", "Conduce2025")
        val pantalla = Robolectric.buildActivity(Navegacion::class.java).setup().get()
        esperar { true }
        return pantalla
    }

    /** What the trip's "navigate" button starts for the seed trip in [status], with the stored choice. */
    private fun navegar(pantalla: Activity, status: String = "Aceptado"): Intent? {
        val viaje = FirebaseFirestore.getInstance().document("Viajes/viajeSeed0001").get().result.toObject(Viaje::class.java)!!
        // The status changes only on the local object; the stored trip keeps its seed status.
        viaje.status = status
        // The driver is read fresh from Firestore, so navegar follows the latest stored choice.
        FuncionesNavegacion().navegar(pantalla, viaje, conductor.get().result.toObject(Driver::class.java))
        esperar { true }
        return shadowOf(pantalla).nextStartedActivity
    }

    /** Whether Google Maps and Waze show the check mark. */
    private fun marcas(p: Activity) = listOf(R.id.lblGoogleMaps, R.id.lblWaze).map { p.findViewById<TextView>(it).compoundDrawables[2] != null }

    @Test
    fun elegirNavegadorLoGuardaYNavegarAbreEsaApp() {
        val pantalla = abrir(1)
        assertEquals(listOf(true, false), marcas(pantalla))
        pantalla.findViewById<TextView>(R.id.lblWaze).performClick()
        // Tapping writes the choice to Firestore; the wait ends once the document holds 2.
        esperar { navegador() == 2 }
        assertEquals(listOf(false, true), marcas(pantalla))
        assertEquals("Navegador Actualizado", ShadowToast.getTextOfLatestToast())
        // Waze missing: its store page. Installed: the pickup point, or the destination once under way.
        assertEquals("market://details?id=com.waze", navegar(pantalla)!!.dataString)
        // Registering the package makes Waze count as installed, so its own scheme is used instead
        // of the store page.
        shadowOf(pantalla.packageManager).installPackage(PackageInfo().apply { packageName = "com.waze" })
        assertEquals("waze://?ll=25.544,-103.419&navigate=yes", navegar(pantalla)!!.dataString)
        // En Curso moves the target from the pickup coordinates to the destination.
        assertEquals("waze://?ll=25.56,-103.44&navigate=yes", navegar(pantalla, "En Curso")!!.dataString)

        pantalla.findViewById<TextView>(R.id.lblGoogleMaps).performClick()
        esperar { navegador() == 1 }
        assertEquals(listOf(true, false), marcas(pantalla))
        val mapas = ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        // Google Maps is added as a launchable activity with a main/launcher filter; the
        // navigation intent is then addressed to that component.
        shadowOf(pantalla.packageManager).addActivityIfNotPresent(mapas)
        shadowOf(pantalla.packageManager).addIntentFilterForActivity(mapas,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val abierto = navegar(pantalla)!!
        assertEquals("google.navigation:q=25.544,-103.419" to mapas, abierto.dataString to abierto.component)
    }

    @Test
    fun sinNavegadorElegidoPreguntaYCancelarNoGuarda() {
        val pantalla = abrir(0)
        // With no choice stored nothing is started; a dialog is shown instead.
        assertNull(navegar(pantalla))
        // Cancel closes the dialog without writing, so navegador stays 0 and the next attempt asks
        // again.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.lblCancelar).performClick()
        esperar { true }
        assertEquals(0, navegador())
        assertNull(navegar(pantalla))
        // Picking an app in the dialog stores it as the choice.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.lblWaze).performClick()
        esperar { navegador() == 2 }
    }
}
