/*
 * Robolectric tests of the vehicle list screen. Each test signs the seeded driver in online,
 * builds ListadoVehiculos and waits for its two rows. It then works each row's menu through the
 * top-level helpers: a row click opens the menu dialog, pulsar clicks one of its items and runs
 * what that click posted, and datos reads Firestore documents back to check what the action wrote.
 * Changing the default car or deleting a car is expected to take the driver offline, which
 * desconectado checks. A refused write instead leaves the driver online and shows a toast.
 */
package autos

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import autos.documentos_auto.DocumentacionVehiculo
import autos.informacion_auto.InformacionVehiculo
import autos.listado_autos.ListadoVehiculos
import cajon.CajonActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.rm.rmswitch.RMSwitch
import modelo.Auto
import mx.honeymustard.appzounydriver.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import soporte.esperar
import soporte.esperarCierre
import soporte.filas
import soporte.iniciarStandIns
import soporte.pausarCuadros
import soporte.textos
import java.time.Duration

/** Signs in [correo] on the seed, online with the drawer's switch on, as the drawer leaves a driver. */
fun entrarConectado(correo: String = "carlos.ramirez@example.com", clave: String = "Conduce2025") {
    // The drawer's switch is a static that the list screen reads and turns off, so it is set
    // checked here, before sign-in, for desconectado to have something to observe.
    CajonActivity.switchActivo = RMSwitch(iniciarStandIns()).apply { isChecked = true }
    FirebaseAuth.getInstance().signInWithEmailAndPassword(correo, clave)
    // The entry is keyed by the signed-in uid, so this must run after the sign-in above has set
    // currentUser; any content makes the document exist, which is all desconectado tests for.
    FirebaseFirestore.getInstance().document("ConductoresActivos/${FirebaseAuth.getInstance().currentUser!!.uid}").set(mapOf("g" to "9g3w"))
}

/**
 * Reads the task's result at once, so it assumes the get has already completed; data is null for a
 * missing document, which the deletion and offline checks rely on.
 */
fun datos(ruta: String) = FirebaseFirestore.getInstance().document(ruta).get().result.data

/** Clicks view [id] of the latest dialog and runs what it posts. */
fun pulsar(id: Int, dialogo: Dialog = ShadowDialog.getLatestDialog()) {
    dialogo.findViewById<View>(id).performClick()
    // Idling the main looper runs the handlers the click posted, so the caller's next assertion
    // already sees their effects.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Row [i] of [lista] once it shows [n] rows. */
fun fila(lista: RecyclerView, n: Int, i: Int): View {
    // The adapter fills asynchronously, so this polls; with n = 2 it returns only once both seeded
    // cars are laid out.
    esperar { lista.childCount == n }
    return lista.getChildAt(i)
}

/** Switch off and no ConductoresActivos entry. */
fun desconectado(uid: String = "conductorSeed01") =
    !CajonActivity.switchActivo.isChecked && datos("ConductoresActivos/$uid") == null

/**
 * The seeded driver conductorSeed01 has two cars: row 0 (autoSeed01) starts as the default and row
 * 1 is autoSeed02.
 */
@RunWith(RobolectricTestRunner::class)
class ListadoVehiculosTest {

    /**
     * Builds a fresh list screen, waits for both rows and clicks row i, which opens that row's
     * menu dialog for pulsar to use.
     */
    private fun abrirMenuDe(i: Int) = Robolectric.buildActivity(ListadoVehiculos::class.java).setup().get()
        .also { fila(it.findViewById(R.id.recyclerAutos), 2, i).performClick() }

    @Test
    fun listaLosAutosMarcaElPredeterminadoYLoCambia() {
        entrarConectado()
        val lista = abrirMenuDe(1).findViewById<RecyclerView>(R.id.recyclerAutos)
        // The default icon is visible on row 0 only.
        assertEquals(listOf(View.VISIBLE, View.GONE), (0..1).map { lista.getChildAt(it).findViewById<View>(R.id.imgPredeterminado).visibility })
        pulsar(R.id.lblPredeterminado)
        assertEquals(true, datos("Conductores/conductorSeed01/Autos/autoSeed02")!!["predeterminado"])
        // Changing the default car is expected to take the driver offline: the switch is off and
        // the active entry is gone.
        assertTrue(desconectado())
        // The icons swap only once the list refreshes, so this polls rather than asserting at
        // once.
        esperar { (0..1).map { lista.getChildAt(it).findViewById<View>(R.id.imgPredeterminado).visibility } == listOf(View.GONE, View.VISIBLE) }
        // The driver document names the new default car and has documentos_auto set to false.
        assertEquals(listOf("autoSeed02", false), datos("Conductores/conductorSeed01")!!.let { listOf(it["auto_predeterminado"], it["documentos_auto"]) })
    }

    @Test
    fun siNoSeCambiaElPredeterminadoAvisaYSigueConectado() {
        entrarConectado()
        // Writes to any path under Conductores/ are refused, so the default car cannot be changed.
        FirebaseFirestore.getInstance().refuses = { it.startsWith("Conductores/") }
        abrirMenuDe(1)
        pausarCuadros()
        pulsar(R.id.lblPredeterminado)
        // The dialog left showing after the click must close even though the write failed.
        esperarCierre(ShadowDialog.getLatestDialog())
        assertEquals("No se pudo cambiar el auto predeterminado, intenta de nuevo", ShadowToast.getTextOfLatestToast())
        // Nothing changed, so the driver stays online.
        assertFalse(desconectado())
    }

    @Test
    fun sinSuIndiceLaListaMostradaAbreElAutoTocado() {
        entrarConectado()
        val lista = Robolectric.buildActivity(ListadoVehiculos::class.java).setup().get().findViewById<RecyclerView>(R.id.recyclerAutos)
        // Both rows must be shown before the index is removed, so that the list still displays
        // them.
        fila(lista, 2, 1)
        // With the index gone, the tap on row 1 must still resolve to the car that row shows.
        FirebaseFirestore.getInstance().document("Conductores/conductorSeed01/Indices/Autos").delete()
        shadowOf(Looper.getMainLooper()).idle()
        lista.getChildAt(1).performClick()
        pulsar(R.id.lblVerInfo)
        // The started screen receives the car as the serializable extra "auto".
        assertEquals("autoSeed02", (shadowOf(lista.context as Activity).nextStartedActivity.getSerializableExtra("auto") as Auto).documentId)
    }

    @Test
    fun unaFilaReusadaNoMuestraLaFotoDeOtroAuto() {
        entrarConectado()
        // An existing photo URL is reused so that exactly one car has a loadable photo.
        val foto = datos("Conductores/conductorSeed01/Autos/autoSeed01/DocumentacionVehicular/fotoVehiculo01")!!["urlDocumento"]
        // Replaces the index with 20 cars, auto10 to auto29, enough rows to scroll and recycle;
        // only auto10 (plate P10) gets foto_auto, the rest null.
        FirebaseFirestore.getInstance().document("Conductores/conductorSeed01/Indices/Autos").set((10..29).associate { i ->
            "auto$i" to mapOf("marca" to "Nissan", "modelo" to "Versa", "placa" to "P$i", "predeterminado" to false, "foto_auto" to foto.takeIf { i == 10 }) })
        val lista = Robolectric.buildActivity(ListadoVehiculos::class.java).setup().get().findViewById<RecyclerView>(R.id.recyclerAutos)
        // Returns the shadow description of the row's bitmap, or null when the image holds no
        // BitmapDrawable.
        val imagen = { v: View -> (v.findViewById<ImageView>(R.id.imgDocumento).drawable as? BitmapDrawable)?.bitmap?.let { shadowOf(it).description } }
        val sinFoto = "Bitmap for resource:mx.honeymustard.appzounydriver:drawable/camera"
        // Advances the clock 250 ms at a time until row 0 shows something other than the
        // placeholder, that is, until auto10's photo has loaded.
        esperar { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); lista.getChildAt(0)?.let(imagen).let { it != null && it != sinFoto } }
        // Thirty scrolls of 60 px push rows off screen and back, so holders get reused.
        repeat(30) {
            lista.scrollBy(0, 60)
            // Every visible row other than P10's must show the placeholder, so a reused holder
            // must not keep auto10's photo.
            for (fila in (0 until lista.childCount).map { lista.getChildAt(it) }.filter { "P10" !in textos(it).joinToString() }) assertEquals(sinFoto, imagen(fila))
        }
    }

    @Test
    fun elMenuAbreSusDocumentosYSusDatos() {
        entrarConectado()
        val pantalla = abrirMenuDe(1)
        pulsar(R.id.lblVerDocumentacion)
        val docs = shadowOf(pantalla).nextStartedActivity
        // The documents item opens DocumentacionVehiculo for row 1's car.
        assertEquals(DocumentacionVehiculo::class.java.name, docs.component!!.className)
        assertEquals("autoSeed02", (docs.getSerializableExtra("auto") as Auto).documentId)
        // The first menu dialog was used up, so row 1 is clicked again to open a new one.
        pantalla.findViewById<RecyclerView>(R.id.recyclerAutos).getChildAt(1).performClick()
        pulsar(R.id.lblVerInfo)
        // InformacionVehiculo is built from the intent the list started, so it receives the same
        // car.
        val info = Robolectric.buildActivity(InformacionVehiculo::class.java, shadowOf(pantalla).nextStartedActivity).setup().get()
        assertEquals("FRM-456-B", info.findViewById<EditText>(R.id.txtPlaca).text.toString())
        // The plate is shown read-only: not focusable, and the save button is hidden.
        assertFalse(info.findViewById<View>(R.id.txtPlaca).isFocusable)
        assertEquals(View.GONE, info.findViewById<View>(R.id.btnGuardarAuto).visibility)
    }

    @Test
    fun eliminaElAutoSoloTrasConfirmar() {
        entrarConectado()
        abrirMenuDe(0)
        pulsar(R.id.lblEliminar)
        // Cancelling the confirmation leaves the car document in place.
        pulsar(R.id.btnCancelar)
        assertNotNull(datos("Conductores/conductorSeed01/Autos/autoSeed01"))
        // A fresh screen is opened for the second attempt.
        val pantalla = abrirMenuDe(0)
        pulsar(R.id.lblEliminar)
        pulsar(R.id.btnEliminar)
        assertNull(datos("Conductores/conductorSeed01/Autos/autoSeed01"))
        // Deleting a car also takes the driver offline.
        assertTrue(desconectado())
        assertEquals(listOf("Chevrolet|Aveo Placa: FRM-456-B"), filas(pantalla.findViewById(R.id.recyclerAutos), 1))
        // Only autoSeed02's entries (suffix 02) and auto_predeterminado remain in the documents
        // index; the deleted car's entries are removed.
        assertEquals(setOf("auto_predeterminado", "tarjetaCirculacion02", "polizaSeguro02", "fotoVehiculo02"),
            datos("Conductores/conductorSeed01/Indices/DocumentacionVehicular")!!.keys)
    }
}
