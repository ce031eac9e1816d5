/*
 * Tests the add-vehicle screen. Brand, model and colour are chosen from searchable list dialogs,
 * the year from a month picker, and the plate is typed before saving. Other cases cover pickers
 * confirmed without a choice or without a catalog, a refused save, and validation of empty fields.
 * The saved car is checked in Firestore, then followed into the vehicle list and on to its
 * documents screen.
 */
package autos

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import autos.documentos_auto.DocumentacionVehiculo
import autos.informacion_auto.InformacionVehiculo
import autos.listado_autos.ListadoVehiculos
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.whiteelephant.monthpicker.MonthPickerDialog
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
import soporte.pausarCuadros
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class InformacionVehiculoTest {

    /**
     * A getter rather than a stored value, so every use queries the collection again and counts
     * reflect the latest writes.
     */
    private val autos get() = FirebaseFirestore.getInstance().collection("Conductores/conductorSeed01/Autos").get().result.documents

    /** Opens the picker of [campo] ([filas] rows), types [buscar], taps [nombre] and confirms. */
    private fun elegir(campo: View, nombre: String, filas: Int, buscar: String? = null) {
        // The current dialog is remembered so the wait can tell when the picker has replaced it.
        val antes = ShadowDialog.getLatestDialog()
        campo.performClick()
        esperar { ShadowDialog.getLatestDialog() !== antes }
        val dialogo = ShadowDialog.getLatestDialog()
        val lista = dialogo.findViewById<RecyclerView>(R.id.recycler)
        // Waits for the full catalog count and for at least one bound row, since the adapter can
        // be filled before any row is laid out.
        esperar { lista.adapter?.itemCount == filas && lista.childCount > 0 }
        if (buscar != null) {
            dialogo.findViewById<SearchView>(R.id.action_search).setQuery(buscar, false)
            // The query must narrow the list to one row; for example, "chev" among the 6 brands
            // leaves a single brand.
            esperar { lista.adapter!!.itemCount == 1 && lista.childCount == 1 }
        }
        (0 until lista.childCount).map { lista.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.lblMarca).text.toString() == nombre }.performClick()
        // The dialog is passed in so the confirm button is looked up in the picker itself.
        pulsar(R.id.btnSeleccionar, dialogo)
    }

    @Test
    fun agregaElAutoConMarcaModeloColorAnioYPlaca() {
        entrarConectado()
        val pantalla = Robolectric.buildActivity(InformacionVehiculo::class.java).setup().get()
        val campo = { id: Int -> pantalla.findViewById<EditText>(id) }
        elegir(campo(R.id.txtMarca), "Chevrolet", 6, buscar = "chev")
        elegir(campo(R.id.txtModelo), "Onix", 4)
        elegir(campo(R.id.txtColor), "Rojo", 8)
        // A year relative to the current date keeps the test independent of when it runs.
        val anio = Calendar.getInstance().get(Calendar.YEAR) - 1
        campo(R.id.txtAnio).performClick()
        (ShadowDialog.getLatestDialog() as MonthPickerDialog).apply { selectedYear = anio }.confirm()
        // The plate is typed in lower case and is expected to be stored upper-cased.
        campo(R.id.txtPlaca).setText("frm-987-c")
        pantalla.findViewById<View>(R.id.btnGuardarAuto).performClick()
        esperar { pantalla.isFinishing }
        // The new car is the only document whose id is neither seed id.
        val nuevo = autos.single { it.id !in setOf("autoSeed01", "autoSeed02") }.data!!
        // fecha_registro is left out of the map comparison because it depends on the time; it is
        // checked only for its type. The year comes back as a Long.
        assertEquals(mapOf("marca" to "Chevrolet", "modelo" to "Onix", "color" to "Rojo", "anio" to anio.toLong(),
            "placa" to "FRM-987-C", "predeterminado" to false), nuevo - "fecha_registro")
        assertTrue(nuevo["fecha_registro"] is Timestamp)
        val lista = Robolectric.buildActivity(ListadoVehiculos::class.java).setup().get().findViewById<RecyclerView>(R.id.recyclerAutos)
        // The list holds 3 rows, and the new car is the third, after the two seed cars.
        assertEquals("Chevrolet|Onix Placa: FRM-987-C", filas(lista, 3)[2])
        lista.getChildAt(2).performClick()
        pulsar(R.id.lblVerDocumentacion)
        // The documents screen is built from the intent the list started, so it gets the car extra
        // exactly as the list passes it.
        val docs = Robolectric.buildActivity(DocumentacionVehiculo::class.java, shadowOf(lista.context as Activity).nextStartedActivity).setup().get()
        // A newly added car starts with these three document rows, in this order.
        assertEquals(listOf("Tarjeta de circulación", "Póliza de seguro", "Foto del vehículo"), filas(docs.findViewById(R.id.recyclerDocumentacion), 3))
    }

    @Test
    fun losSelectoresNoFallanSinEleccionNiCatalogo() {
        entrarConectado()
        val pantalla = Robolectric.buildActivity(InformacionVehiculo::class.java).setup().get()
        val campo = { id: Int -> pantalla.findViewById<EditText>(id) }
        campo(R.id.txtColor).performClick()
        val colores = ShadowDialog.getLatestDialog()
        // Colours are filtered with "ro" before the brand picker opens, so the first dialog keeps
        // a filtered list.
        colores.findViewById<SearchView>(R.id.action_search).setQuery("ro", false)
        esperar { colores.findViewById<RecyclerView>(R.id.recycler).childCount > 0 }
        campo(R.id.txtMarca).performClick()
        esperar { ShadowDialog.getLatestDialog() !== colores }
        // With nothing selected, the select button leaves both dialogs showing and both fields
        // empty.
        for (dialogo in listOf(colores, ShadowDialog.getLatestDialog())) {
            pulsar(R.id.btnSeleccionar, dialogo)
            assertTrue(dialogo.isShowing)
        }
        assertEquals(listOf("", ""), listOf(R.id.txtColor, R.id.txtMarca).map { campo(it).text.toString() })
        // With the colour catalog deleted, the picker opens without an adapter, and searching must
        // not fail on the null adapter.
        FirebaseFirestore.getInstance().document("Catalogos/Colores").delete()
        campo(R.id.txtColor).performClick()
        // The main looper is idled so the catalog read completes before the search runs.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<SearchView>(R.id.action_search).setQuery("ro", false)
        assertNull(ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler).adapter)
    }

    @Test
    fun siNoSeGuardaAvisaYSigueAbierta() {
        entrarConectado()
        // Writes under Conductores/ are refused, so the save fails only after every field has
        // passed validation.
        FirebaseFirestore.getInstance().refuses = { it.startsWith("Conductores/") }
        val pantalla = Robolectric.buildActivity(InformacionVehiculo::class.java).setup().get()
        // Field texts are set directly, skipping the pickers; the year goes in as the text "2022".
        for ((id, texto) in listOf(R.id.txtMarca to "Nissan", R.id.txtModelo to "Versa", R.id.txtColor to "Rojo", R.id.txtAnio to "2022", R.id.txtPlaca to "FRM-987-C")) {
            pantalla.findViewById<EditText>(id).setText(texto)
        }
        pausarCuadros()
        pantalla.findViewById<View>(R.id.btnGuardarAuto).performClick()
        // After the failure the latest dialog closes, the toast explains why, and the screen stays
        // open.
        esperarCierre(ShadowDialog.getLatestDialog())
        assertEquals("No se pudo guardar el vehículo, intenta de nuevo", ShadowToast.getTextOfLatestToast())
        assertFalse(pantalla.isFinishing)
    }

    @Test
    fun sinCamposNoGuardaYSinMarcaNoHayModelos() {
        entrarConectado()
        val pantalla = Robolectric.buildActivity(InformacionVehiculo::class.java).setup().get()
        // Choosing a model requires a brand first. The toast text is compared exactly, accent
        // included.
        pantalla.findViewById<View>(R.id.txtModelo).performClick()
        assertEquals("Seleccióna Marca", ShadowToast.getTextOfLatestToast())
        pantalla.findViewById<EditText>(R.id.txtPlaca).setText("FRM-987-C")
        pantalla.findViewById<View>(R.id.btnGuardarAuto).performClick()
        val errores = listOf(R.id.txtMarca, R.id.txtModelo, R.id.txtAnio, R.id.txtPlaca, R.id.txtColor)
            .map { pantalla.findViewById<EditText>(it).error?.toString() }
        val falta = "Campo necesario"
        // Only the plate was filled, so every other field shows the error in the listed order. The
        // count of 2 cars shows nothing was saved.
        assertEquals(listOf(falta, falta, falta, null, falta), errores)
        assertEquals(2, autos.size)
    }
}
