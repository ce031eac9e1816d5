/*
 * Exercises DocumentacionVehiculo against the seed data: uploads from the gallery and from the
 * camera, failed uploads, an empty index, and viewing then deleting a stored file. Picker files
 * contain their own name, so reading back the stored file proves which one was uploaded. The
 * camera helpers register a capture activity and a media provider, then answer the screen's
 * capture request with given bytes. The helpers are top-level so other tests in the package can
 * reuse them.
 */
package autos

import android.Manifest
import android.app.Activity
import android.content.*
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import autos.documentos_auto.DocumentacionVehiculo
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import modelo.Auto
import modelo.DocumentosAuto
import mx.honeymustard.appzounydriver.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import soporte.esperar
import soporte.esperarCierre
import soporte.pausarCuadros
import ver_documento.VerDocumento
import java.io.File
import java.time.Duration

/** A file holding [nombre], as a gallery or file picker hands it back. */
fun archivo(nombre: String): Uri = Uri.fromFile(File(System.getProperty("java.io.tmpdir"), "subida-$nombre").apply { writeText(nombre) })

/** The text stored at a download URL of the Storage stand-in. */
fun guardado(url: Any?) = File(Uri.parse(url as String).path!!).readText()

/** The record at [ruta] once an upload has put it under review (status 3). */
fun enRevision(ruta: String): Map<String, Any> {
    // Firestore returns whole numbers as Long, so the comparison uses 3L. The record is read again
    // on every poll.
    esperar { datos(ruta)!!["status"] == 3L }
    return datos(ruta)!!
}

/** The media store as the camera needs it (the test host's own refuses "image/jpg"). */
class Medios : ContentProvider() {
    /**
     * Every insert returns the given URI with id 1 appended, so each photo gets the same output
     * URI. The other operations return null or 0.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, 1)
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Grants the camera permissions (Dexter checks them) and installs a camera app and [Medios]. */
fun prepararCamara() {
    val app = RuntimeEnvironment.getApplication()
    // Permissions are granted on the application's shadow, so permission checks pass without
    // showing a dialog.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    // An activity in package camara.app, with an ACTION_IMAGE_CAPTURE filter in the default
    // category, lets the implicit capture intent resolve.
    val camara = ComponentName("camara.app", "camara.app.Camara")
    shadowOf(app.packageManager).addActivityIfNotPresent(camara)
    shadowOf(app.packageManager).addIntentFilterForActivity(camara,
        IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    // Medios is installed under the media store authority, so inserts into MediaStore URIs reach
    // it.
    Robolectric.setupContentProvider(Medios::class.java, MediaStore.AUTHORITY)
}

/** Answers the camera request of [pantalla] with a photo holding [texto]. */
fun fotografiar(pantalla: Activity, texto: String) {
    // The capture request may start only after the permission check, so it is awaited with peek,
    // which does not consume it.
    esperar { shadowOf(pantalla).peekNextStartedActivityForResult() != null }
    val pedido = shadowOf(pantalla).nextStartedActivityForResult
    // Action and request code are paired so one assertion checks both. The camera uses request
    // code 1, while the gallery test expects 2.
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE to 1, pedido.intent.action to pedido.requestCode)
    val foto = pedido.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    // The photo's bytes are the given text, registered as the content of the output URI the screen
    // put in the request.
    shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(foto, texto.byteInputStream())
    // The result carries no data, so the photo is reachable only through the output URI.
    shadowOf(pantalla).receiveResult(pedido.intent, Activity.RESULT_OK, null)
}

/**
 * With the seed file of record [ruta] stored, [abrir] shows the menu of its row 0; "view" must open VerDocumento
 * showing it (its intent is returned) and "delete", once confirmed, removes the file, clears the record and its row and goes offline.
 */
fun verYEliminar(ruta: String, abrir: () -> Activity): Intent {
    // A reference to the stored file is taken first, so the file's removal can still be checked
    // after the record's URL is cleared.
    val ref = FirebaseStorage.getInstance().getReferenceFromUrl(datos(ruta)!!["urlDocumento"] as String)
    assertTrue(ref.downloadUrl.isSuccessful)
    val pantalla = abrir()
    pulsar(R.id.lblVerDocu)
    val ver = shadowOf(pantalla).nextStartedActivity
    assertEquals(VerDocumento::class.java.name, ver.component!!.className)
    val imagen = Robolectric.buildActivity(VerDocumento::class.java, ver).setup().get().findViewById<ImageView>(R.id.imgDocumento)
    // Each poll advances the main looper by 250 ms, so Picasso's asynchronous load can finish and
    // set a drawable.
    esperar { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); imagen.drawable != null }
    // Row 0 is tapped again to reopen its option menu for the delete action.
    pantalla.findViewById<RecyclerView>(R.id.recyclerDocumentacion).getChildAt(0).performClick()
    pulsar(R.id.lblEliminar)
    pulsar(R.id.btnEliminar)
    // Status returns to 0 once deletion completes. The row's status text then becomes empty, and
    // so does the urlDocumento field.
    esperar { datos(ruta)!!["status"] == 0L }
    esperar { pantalla.findViewById<RecyclerView>(R.id.recyclerDocumentacion).getChildAt(0).findViewById<TextView>(R.id.lblStatus).text == "" }
    assertEquals("", datos(ruta)!!["urlDocumento"])
    // A failing downloadUrl on the old reference shows the file itself was removed from Storage,
    // not just the link to it.
    assertFalse(ref.downloadUrl.isSuccessful)
    assertTrue(desconectado())
    return ver
}

@RunWith(RobolectricTestRunner::class)
class DocumentacionVehiculoTest {

    private fun ruta(auto: String, doc: String) = "Conductores/conductorSeed01/Autos/$auto/DocumentacionVehicular/$doc"

    /** The documents screen of [id] as the vehicle list opens it, its first row tapped. */
    private fun abrirPrimerDocumento(id: String, predeterminado: Boolean): Activity {
        val auto = Auto().apply { documentId = id; placa = "X"; this.predeterminado = predeterminado }
        return Robolectric.buildActivity(DocumentacionVehiculo::class.java, Intent().putExtra("auto", auto)).setup().get()
            .also { fila(it.findViewById(R.id.recyclerDocumentacion), 3, 0).performClick() }
    }

    /**
     * Checks a view inside the most recent dialog, which is the option menu opened by the row tap.
     */
    private fun visible(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun subeLaFotoDeLaGaleria() {
        entrarConectado()
        val pantalla = abrirPrimerDocumento("autoSeed02", false)
        // The first document of autoSeed02 has no file yet, so the view and delete options are
        // hidden.
        assertFalse(visible(R.id.lblVerDocu) || visible(R.id.lblEliminar))
        pulsar(R.id.lblGaleria)
        val pedido = shadowOf(pantalla).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK to 2, pedido.intent.action to pedido.requestCode)
        // The gallery result carries the file URI as its data, as an ACTION_PICK result does.
        shadowOf(pantalla).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(archivo("tarjeta.jpg")))
        val url = enRevision(ruta("autoSeed02", "tarjetaCirculacion02"))["urlDocumento"] as String
        // The URL encodes the storage path: the Documentacion_Auto folder, the car id, the
        // document title as a percent-encoded segment, then the uploaded file name.
        assertTrue(url.endsWith("/Documentacion_Auto/autoSeed02/Tarjeta%20de%20circulaci%C3%B3n.jpg/subida-tarjeta.jpg"))
        assertEquals("tarjeta.jpg", guardado(url))
    }

    @Test
    fun unaSubidaFallidaCierraElDialogoYAvisa() {
        entrarConectado()
        val pantalla = abrirPrimerDocumento("autoSeed02", false)
        pausarCuadros()
        // Each attempt picks a file, waits for the latest dialog to close, and expects the failure
        // toast.
        val subir = { foto: Uri ->
            pulsar(R.id.lblGaleria)
            shadowOf(pantalla).receiveResult(shadowOf(pantalla).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(foto))
            esperarCierre(ShadowDialog.getLatestDialog())
            assertEquals("No se pudo subir el documento, intenta de nuevo", ShadowToast.getTextOfLatestToast())
        }
        // The first attempt fails on the file itself, since nothing exists at that path.
        subir(Uri.fromFile(File(System.getProperty("java.io.tmpdir"), "subida-no-existe.jpg")))
        // Toasts are cleared so the second check cannot pass on the first attempt's toast.
        ShadowToast.reset()
        // The second file is readable, but paths starting with Conductores/ are refused, so this
        // failure comes from saving the record.
        FirebaseFirestore.getInstance().refuses = { it.startsWith("Conductores/") }
        pantalla.findViewById<RecyclerView>(R.id.recyclerDocumentacion).getChildAt(0).performClick()
        subir(archivo("tarjeta.jpg"))
        // The refused write leaves the record at status 0 rather than in review.
        assertEquals(0L, datos(ruta("autoSeed02", "tarjetaCirculacion02"))!!["status"])
    }

    @Test
    fun sinIndiceMuestraLaListaVacia() {
        entrarConectado()
        // With the index document deleted, the screen still gets an adapter, but one with zero
        // items rather than null.
        FirebaseFirestore.getInstance().document("Conductores/conductorSeed01/Indices/DocumentacionVehicular").delete()
        val auto = Auto().apply { documentId = "autoSeed01"; placa = "X" }
        val lista = Robolectric.buildActivity(DocumentacionVehiculo::class.java, Intent().putExtra("auto", auto)).setup().get().findViewById<RecyclerView>(R.id.recyclerDocumentacion)
        esperar { lista.adapter?.itemCount == 0 }
    }

    @Test
    fun tomaLaFotoConLaCamaraTrasElPermiso() {
        entrarConectado()
        prepararCamara()
        // autoSeed01 is opened as the default vehicle, unlike autoSeed02 in the gallery tests.
        val pantalla = abrirPrimerDocumento("autoSeed01", true)
        pulsar(R.id.lblFoto)
        fotografiar(pantalla, "foto")
        assertEquals("foto", guardado(enRevision(ruta("autoSeed01", "tarjetaCirculacion01"))["urlDocumento"]))
        assertTrue(desconectado())
    }

    @Test
    fun loMuestraYLoEliminaTrasConfirmar() {
        entrarConectado()
        val ruta = ruta("autoSeed01", "tarjetaCirculacion01")
        val ver = verYEliminar(ruta) { abrirPrimerDocumento("autoSeed01", true) }
        // The view intent carries a DocumentosAuto with tipo "auto", which is the branch where
        // VerDocumento reads the car document type.
        assertEquals("Tarjeta de circulación" to "auto", (ver.getSerializableExtra("documento") as DocumentosAuto).titulo to ver.getStringExtra("tipo"))
    }
}
