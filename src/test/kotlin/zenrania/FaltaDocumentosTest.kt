/*
 * Checks where the missing-documents dialog sends a driver. pulsarBoton builds a plain Activity
 * and shows the dialog for a Driver built from the given flags. It presses the dialog's button and
 * returns the button text together with the next started intent. filas then opens the screen that
 * intent names and reads its rows. The cases cover missing personal documents, missing car
 * documents, no usable default car, and no profile photo.
 */
package zenrania

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import autos.entrarConectado
import autos.fila
import autos.listado_autos.ListadoVehiculos
import lanrirex.PantallaFaltaDocumentos
import modelo.Driver
import mx.honeymustard.appzounydriver.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import perfil.Perfil

/** The dialog a driver who lacks something gets on going online: its button opens what is missing. */
@RunWith(RobolectricTestRunner::class)
class FaltaDocumentosTest {

    /** Shows the dialog for such a driver and presses its button: the button's text and the screen it opened. */
    private fun pulsarBoton(personales: Boolean = true, delAuto: Boolean = true, auto: String? = "autoSeed01", foto: String? = "f.jpg"): Pair<String, Intent> {
        // A bare Activity hosts the dialog, so the only activity started is the one from the
        // dialog's button.
        val base = Robolectric.buildActivity(Activity::class.java).setup().get()
        PantallaFaltaDocumentos().mostrarDocumentosFaltantes(base, Driver().apply {
            zenrania = personales; documentos_auto = delAuto; auto_predeterminado = auto; foto_perfil = foto })
        val boton = ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnIrAutos)
        boton.performClick()
        return boton.text.toString() to shadowOf(base).nextStartedActivity
    }

    /** "title: status" of each row the document screen [intent] opens lists, once it shows [n] rows. */
    private fun filas(intent: Intent, n: Int): List<String> {
        // Builds whatever activity class the intent names, passing the intent along so the screen
        // gets its extras.
        val pantalla = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup().get()
        val lista = pantalla.findViewById<RecyclerView>(R.id.recyclerDocumentacion)
        // Each row reads as name and status joined by ": ", so a row with no status keeps the
        // trailing ": ".
        return (0 until n).map { i -> listOf(R.id.lblNombreDocumento, R.id.lblStatus).joinToString(": ") { fila(lista, n, i).findViewById<TextView>(it).text } }
    }

    @Test
    fun abreLosDocumentosPersonales() {
        entrarConectado("luis.garcia@example.com", "Registro2025")
        val (texto, intent) = pulsarBoton(personales = false)
        assertEquals("Documentación personal", texto)
        // For this account each of the four personal rows has an empty status.
        assertEquals(listOf("INE: ", "Licencia de conducir: ", "Comprobante de domicilio: ", "Carta de no antecedentes penales: "), filas(intent, 4))
    }

    @Test
    fun abreLosDocumentosDelAutoPredeterminado() {
        entrarConectado()
        val (texto, intent) = pulsarBoton(delAuto = false)
        assertEquals("Documentación del auto", texto)
        // Only the three documents of the default car autoSeed01 are listed, all approved.
        assertEquals(listOf("Tarjeta de circulación: Aprobado", "Póliza de seguro: Aprobado", "Foto del vehículo: Aprobado"), filas(intent, 3))
    }

    @Test
    fun sinAutoPredeterminadoAbreLosAutosYSinFotoElPerfil() {
        entrarConectado()
        // Both a null default car and the id "auto" lead to the vehicle list instead of car
        // documents.
        for (auto in listOf(null, "auto")) {
            assertEquals("Seleccionar un auto" to ListadoVehiculos::class.java.name,
                pulsarBoton(delAuto = false, auto = auto).let { it.first to it.second.component!!.className })
        }
        // With personal documents and photo both missing, the button goes to Perfil, so the photo
        // case is chosen over the missing personal documents.
        assertEquals("Perfil" to Perfil::class.java.name,
            pulsarBoton(personales = false, auto = null, foto = null).let { it.first to it.second.component!!.className })
    }
}
