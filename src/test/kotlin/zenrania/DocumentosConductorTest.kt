/*
 * Exercises DocumentosConductor, the list of a driver's four personal documents, with shared
 * helpers from autos such as entrarConectado, fila, pulsar, enRevision and verYEliminar. Each test
 * signs in and opens the screen with one row tapped. It then checks the list, an upload, a failed
 * upload, or viewing and deleting a document. Stored records are found under the Firestore paths
 * built by ruta.
 */
package zenrania

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import autos.*
import com.google.firebase.firestore.FirebaseFirestore
import modelo.DocumentacionConductor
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
import soporte.pausarCuadros
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DocumentosConductorTest {

    /**
     * For example, ruta("conductorSeed02", "ine") gives
     * Conductores/conductorSeed02/DocumentacionConductor/ine.
     */
    private fun ruta(uid: String, doc: String) = "Conductores/$uid/DocumentacionConductor/$doc"

    /** The personal documents screen with row [i] tapped. */
    private fun abrirDocumento(i: Int) = Robolectric.buildActivity(DocumentosConductor::class.java).setup().get()
        .also { fila(it.findViewById(R.id.recyclerDocumentacion), 4, i).performClick() }

    @Test
    fun muestraCadaDocumentoConSuEstadoYElPdfConSuIcono() {
        entrarConectado()
        val lista = abrirDocumento(2).findViewById<RecyclerView>(R.id.recyclerDocumentacion)
        // For the default account all four rows read Aprobado.
        assertEquals(List(4) { "Aprobado" }, (0..3).map { lista.getChildAt(it).findViewById<TextView>(R.id.lblStatus).text.toString() })
        assertEquals("Comprobante de domicilio", lista.getChildAt(2).findViewById<TextView>(R.id.lblNombreDocumento).text.toString())
        val imagen = lista.getChildAt(2).findViewById<ImageView>(R.id.imgDocumento)
        esperar { imagen.drawable is BitmapDrawable }
        // The PDF row shows the pdf drawable instead of a preview of the file; the bitmap's source
        // resource id proves which image it is.
        assertEquals(R.drawable.pdf, shadowOf((imagen.drawable as BitmapDrawable).bitmap).createdFromResId)
    }

    @Test
    fun subeUnPdfDelSelectorDeArchivos() {
        entrarConectado("luis.garcia@example.com", "Registro2025")
        val pantalla = abrirDocumento(0)
        // The drive option opens a system picker limited to PDFs, with request code 7;
        // receiveResult then hands back a chosen file as if the user had picked it.
        pulsar(R.id.lblDrive)
        val pedido = shadowOf(pantalla).nextStartedActivityForResult
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "application/pdf", 7), listOf(pedido.intent.action, pedido.intent.type, pedido.requestCode))
        shadowOf(pantalla).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(archivo("ine.pdf")))
        val url = enRevision(ruta("conductorSeed02", "ine"))["urlDocumento"] as String
        // The stored URL runs through the driver id, the document key, the titled name INE.pdf and
        // finally the uploaded file's own name.
        assertTrue(url.endsWith("/Conductores/conductorSeed02/DocumentacionConductor/ine/INE.pdf/subida-ine.pdf"))
        assertEquals("ine.pdf", guardado(url))
        val lista = pantalla.findViewById<RecyclerView>(R.id.recyclerDocumentacion)
        esperar { lista.getChildAt(0).findViewById<TextView>(R.id.lblStatus).text == "En revisión" }
        // After the upload the row changes to En revisión and the driver is taken offline.
        assertTrue(desconectado("conductorSeed02"))
    }

    @Test
    fun unaSubidaFallidaAvisaYSinIndiceLaListaSigueAbriendoSuMenu() {
        entrarConectado()
        val pantalla = abrirDocumento(0)
        pausarCuadros()
        pulsar(R.id.lblGaleria)
        // A file URI in the temp folder that doesn't exist, so the upload fails.
        val falta = Uri.fromFile(File(System.getProperty("java.io.tmpdir"), "subida-no-existe.jpg"))
        shadowOf(pantalla).receiveResult(shadowOf(pantalla).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(falta))
        // The failure closes the progress dialog and then shows the retry toast.
        esperarCierre(ShadowDialog.getLatestDialog())
        assertEquals("No se pudo subir el documento, intenta de nuevo", ShadowToast.getTextOfLatestToast())
        // With the index document deleted, tapping another row must still open the source menu,
        // which is recognised by its lblGaleria option.
        FirebaseFirestore.getInstance().document("Conductores/conductorSeed01/Indices/DocumentacionPersonal").delete()
        // Idling the main looper lets the deletion reach the screen before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        pantalla.findViewById<RecyclerView>(R.id.recyclerDocumentacion).getChildAt(1).performClick()
        assertTrue(ShadowDialog.getLatestDialog().let { it.isShowing && it.findViewById<TextView>(R.id.lblGaleria) != null })
    }

    @Test
    fun loMuestraYLoEliminaTrasConfirmar() {
        entrarConectado()
        val ver = verYEliminar(ruta("conductorSeed01", "ine")) { abrirDocumento(0) }
        // Deleting the document also sets the driver's zenrania flag to false.
        assertEquals(false, datos("Conductores/conductorSeed01")!!["zenrania"])
        // The view intent carries the document as a serializable extra titled INE, plus tipo set
        // to conductor.
        assertEquals("INE" to "conductor", (ver.getSerializableExtra("documento") as DocumentacionConductor).titulo to ver.getStringExtra("tipo"))
    }
}
