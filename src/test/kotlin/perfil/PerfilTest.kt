/*
 * Tests the driver profile screen: header data, the ratings tab, editing name, address and
 * password, and changing the photo from the gallery or the camera. Medios and LectorDeMedios make
 * MediaStore work for the photo flow. Inserts get increasing numbered URIs, the test's content
 * resolver keeps the bytes written to them, and getBitmap decodes real image data. pedirFoto taps
 * the photo and a menu option and returns the started request; subir hands back a result, waits
 * for foto_perfil to change, and decodes the uploaded file to check its size. Failures are forced
 * by making writes under Conductores/ refuse.
 */
package perfil

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.*
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.*
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.ceryle.radiorealbutton.RadioRealButtonGroup
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import mx.honeymustard.appzounydriver.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import soporte.*
import java.io.*
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.Instant
import java.util.Calendar
import java.util.Date

/** The device's media store: numbered entries; the test's content resolver serves their content. */
class Medios : ContentProvider() {
    /**
     * Numbers the entries: the first insert gets id 1, the next 2, and so on. The test provides
     * streams only for ids 1 to 4.
     */
    private var ultimo = 0L
    override fun onCreate() = true
    /**
     * Ignores the values and appends the next id to the collection URI.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, ++ultimo)
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 1
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 1
    /**
     * A null cursor gives no rows for any lookup.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri) = "image/jpeg"
}

/** MediaStore's bitmap reader decoding the image, as on a device (Robolectric's gives a blank 100x100). */
@Implements(MediaStore.Images.Media::class)
class LectorDeMedios {
    companion object {
        @JvmStatic @Implementation
        fun getBitmap(cr: ContentResolver, url: Uri): Bitmap = cr.openInputStream(url)!!.use { BitmapFactory.decodeStream(it) }
    }
}

/**
 * NATIVE graphics make bitmaps really encode and decode, which the photo size checks depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [LectorDeMedios::class])
class PerfilTest {

    /**
     * A getter, so it follows the instance created by iniciarStandIns in each test.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private fun conductor() = db.document("Conductores/conductorSeed01").get().result.data!!
    private fun Activity.texto(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.pulsar(id: Int) = findViewById<View>(id).performClick()

    /** Signs in and opens the profile once the driver's data has arrived. */
    private fun abrir(correo: String = "carlos.ramirez@example.com", clave: String = "Conduce2025"): Activity {
        // Sign-in comes before building the screen, so the screen loads the signed-in driver's
        // data.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(correo, clave)
        val perfil = Robolectric.buildActivity(Perfil::class.java).setup().get()
        // Waits for both labels, since name and email may be filled at different times.
        esperar { perfil.texto(R.id.lblNombre).isNotEmpty() && perfil.texto(R.id.lblEmail).isNotEmpty() }
        return perfil
    }

    /** Runs the main looper's tasks one at a time until [hecho], 200 at most: a spinner left showing keeps esperar's idle busy. */
    /** [archivo] as a 40x20 JPEG, marked as taken turned 90° when [girada]. */
    private fun foto(archivo: File, girada: Boolean) = archivo.apply {
        // Encodes a 40 by 20 bitmap into the file as a JPEG at quality 90.
        outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // EXIF orientation 6 marks the image as turned 90°. The screen is expected to straighten
        // it, so the upload measures 20 by 40.
        if (girada) ExifInterface(path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
    }

    /** Taps the photo and [opcion] in its menu; returns the request the screen starts. */
    private fun pedirFoto(perfil: Activity, opcion: Int): ShadowActivity.IntentForResult {
        perfil.findViewById<View>(R.id.imgFotoPerfil).performClick()
        ShadowDialog.getLatestDialog().pulsar(opcion)
        // Peeks while waiting, then takes the request on the next line, so a later call sees only
        // new requests.
        esperar { shadowOf(perfil).peekNextStartedActivityForResult() != null }
        return shadowOf(perfil).nextStartedActivityForResult
    }

    /** Hands [resultado] back for [pedido]; returns the size of the photo then uploaded as foto_perfil. */
    private fun subir(perfil: Activity, pedido: ShadowActivity.IntentForResult, resultado: Intent?): Pair<Int, Int> {
        // Kept so the wait ends on the new upload, not on the photo already stored.
        val antes = conductor()["foto_perfil"]
        // Returns RESULT_OK as the picker or camera would. resultado is null for the camera, which
        // has already written into the entry it was given.
        shadowOf(perfil).receiveResult(pedido.intent, Activity.RESULT_OK, resultado)
        esperar { conductor()["foto_perfil"] != antes }
        val url = conductor()["foto_perfil"].toString()
        assertTrue(url.contains("/Conductores/conductorSeed01/Perfil/"))
        // The stored URL's path is read as a local file; decoding it gives the size actually
        // uploaded.
        return File(Uri.parse(url).path!!).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.run { width to height }
    }

    @Test
    fun muestraEncabezadoDatosYViajesCalificados() {
        iniciarStandIns()
        // The ratings tab reads this month's index: the seed's June trips go there.
        val hoy = Calendar.getInstance()
        // The ratings tab reads the current month's index, so June 2025's trips are copied there.
        db.document("Conductores/conductorSeed01/Viajes_Indices/${hoy[Calendar.YEAR]}-${hoy[Calendar.MONTH] + 1}")
            .set(db.document("Conductores/conductorSeed01/Viajes_Indices/2025-6").get().result.data!!)
        val perfil = abrir()
        // Picasso delivers images on a timer, so the clock is advanced 250 ms on each check until
        // the header holds a bitmap.
        esperar { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); perfil.findViewById<ImageView>(R.id.imgFotoPerfil).drawable is BitmapDrawable }
        assertEquals(listOf("Carlos Ramírez", "4.5", "carlos.ramirez@example.com", "+5218711234567"),
            listOf(R.id.lblNombre, R.id.lblCalificacion, R.id.lblEmail, R.id.lblTelefono).map { perfil.texto(it) })

        // The second button moves the pager to page 1, the ratings tab.
        perfil.findViewById<RadioRealButtonGroup>(R.id.radioRealButtonGroup).getChildAt(1).performClick()
        assertEquals(1, perfil.findViewById<ViewPager>(R.id.pager).currentItem)
        val viajes = perfil.findViewById<RecyclerView>(R.id.recyclerViajes)
        // Two items, one for each seed trip copied into this month's index.
        esperar { viajes.adapter?.itemCount == 2 && viajes.childCount > 0 }
        assertEquals("2", perfil.texto(R.id.lblViajesCompletados))
        // Newest first.
        val dia = SimpleDateFormat("dd-MM-yyyy").format(Date.from(Instant.parse("2025-06-04T23:10:00Z")))
        assertEquals(listOf(dia, "Buen viaje"), textos(viajes.getChildAt(0)))

        // The ratings view made again and then the fragment gone: no listener of it is left.
        val fragmentos = (perfil as androidx.fragment.app.FragmentActivity).supportFragmentManager
        val rating = fragmentos.fragments.filterIsInstance<Rating>().single()
        // Detach and attach rebuild the fragment's view, and remove then destroys the fragment.
        fragmentos.beginTransaction().detach(rating).commitNow()
        fragmentos.beginTransaction().attach(rating).commitNow()
        fragmentos.beginTransaction().remove(rating).commitNow()
        esperar { true }
        // Logs are cleared so only entries caused by the index change below are counted.
        ShadowLog.clear()
        val indice = db.document("Conductores/conductorSeed01/Viajes_Indices/${hoy[Calendar.YEAR]}-${hoy[Calendar.MONTH] + 1}")
        indice.update("otro", indice.get().result.data!!.values.first())
        esperar { true }
        // After the index document changes, no log entry under the Consulta tag is expected.
        assertEquals(0, ShadowLog.getLogsForTag("Consulta").size)
    }

    @Test
    fun sinViajesCalificadosLaCalificacionEsCero() {
        iniciarStandIns()
        // An account with no rated trips shows 0.0 as its rating.
        assertEquals("0.0", abrir("luis.garcia@example.com", "Registro2025").texto(R.id.lblCalificacion))
    }

    @Test
    fun sinDatosDelConductorLaContrasenaNoSeAbre() {
        iniciarStandIns()
        // With the driver's document deleted the screen has no data, and tapping the password icon
        // opens no new dialog.
        db.document("Conductores/conductorSeed01").delete()
        FirebaseAuth.getInstance().signInWithEmailAndPassword("carlos.ramirez@example.com", "Conduce2025")
        val perfil = Robolectric.buildActivity(Perfil::class.java).setup().get()
        esperar { true }
        val antes = ShadowDialog.getLatestDialog()
        perfil.findViewById<View>(R.id.imgContrasena).performClick()
        assertSame(antes, ShadowDialog.getLatestDialog())
    }

    @Test
    fun fotoDeGaleriaODeCamaraSeEnderezaSeSubeYSeMuestra() {
        val app = iniciarStandIns()
        // Registers Medios under the MediaStore authority, so inserts made by the screen get
        // numbered URIs.
        Robolectric.setupContentProvider(Medios::class.java, MediaStore.AUTHORITY)
        val medios = HashMap<Uri, ByteArray>()
        // For entries 1 to 4, writes are captured into medios and reads replay those bytes; any
        // higher id has no stream.
        for (id in 1L..4L) ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id).let { uri ->
            shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) {
                // Bytes are stored only on close, so an entry's content is visible only after its
                // writer closes the stream.
                object : ByteArrayOutputStream() { override fun close() { medios[uri] = toByteArray() } }
            }
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(medios[uri]) }
        }
        var perfil = abrir()
        val galeria = pedirFoto(perfil, R.id.lblGaleria)
        // The gallery request uses ACTION_PICK with request code 2; the camera request below uses
        // code 1.
        assertEquals(Intent.ACTION_PICK to 2, galeria.intent.action to galeria.requestCode)
        val elegida = Uri.fromFile(foto(File(app.cacheDir, "galeria.jpg"), girada = true))
        // The rotated 40x20 photo uploads as 20x40.
        assertEquals(20 to 40, subir(perfil, galeria, Intent().setData(elegida)))
        // The header shows it; Picasso hands results over every 200 ms of the paused clock.
        perfil = abrir()
        val cabecera = perfil.findViewById<ImageView>(R.id.imgFotoPerfil)
        esperar { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); cabecera.drawable is BitmapDrawable }
        assertEquals(20 to 40, (cabecera.drawable as BitmapDrawable).bitmap.run { width to height })

        // The camera, once Dexter finds its permissions granted, writes into the entry the screen hands it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val camara = ComponentName("com.camara", "com.camara.Captura")
        shadowOf(app.packageManager).addActivityIfNotPresent(camara)
        // A capture activity with a default-category filter lets the camera intent resolve to
        // something.
        shadowOf(app.packageManager).addIntentFilterForActivity(camara,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val toma = pedirFoto(perfil, R.id.lblFoto)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE to 1, toma.intent.action to toma.requestCode)
        // The test acts as the camera, writing the JPEG into the entry passed as EXTRA_OUTPUT, one
        // of Medios' numbered URIs.
        app.contentResolver.openOutputStream(toma.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!
            .use { it.write(foto(File(app.cacheDir, "camara.jpg"), girada = false).readBytes()) }
        // An unrotated photo keeps its 40x20 size.
        assertEquals(40 to 20, subir(perfil, toma, null))

        // A profile that cannot be updated closes the progress dialog and tells the driver.
        db.refuses = { it.startsWith("Conductores/") }
        val otra = pedirFoto(perfil, R.id.lblGaleria)
        // The stored photo before the failing upload, compared afterwards to show it is unchanged.
        val foto = conductor()["foto_perfil"]
        pausarCuadros()
        shadowOf(perfil).receiveResult(otra.intent, Activity.RESULT_OK, Intent().setData(elegida))
        // The latest dialog is the progress dialog; the failure must close it before the toast is
        // checked.
        esperarCierre(ShadowDialog.getLatestDialog())
        assertEquals("Error al subir la foto, intenta de nuevo", ShadowToast.getTextOfLatestToast())
        assertEquals(foto, conductor()["foto_perfil"])
    }

    @Test
    fun editaNombreYDireccionVaciaNo() {
        iniciarStandIns()
        val perfil = abrir()
        perfil.findViewById<View>(R.id.lblNombre).performClick()
        val nombre = ShadowDialog.getLatestDialog()
        nombre.findViewById<EditText>(R.id.txtNombre).setText("Carlos Alberto")
        nombre.findViewById<EditText>(R.id.txtApellidos).setText("Ramos")
        nombre.pulsar(R.id.btnGuardar)
        esperar { !nombre.isShowing }
        // The two fields are saved as nombre and apellidoPaterno, and the header joins them with a
        // space.
        assertEquals(listOf("Carlos Alberto", "Ramos"), listOf(conductor()["nombre"], conductor()["apellidoPaterno"]))
        assertEquals("Carlos Alberto Ramos", perfil.texto(R.id.lblNombre))

        perfil.findViewById<View>(R.id.imgDireccion).performClick()
        val direccion = ShadowDialog.getLatestDialog()
        val campo = direccion.findViewById<EditText>(R.id.txtDireccion)
        // Saving an empty address is rejected on the field before anything is written.
        direccion.pulsar(R.id.btnGuardar)
        assertEquals("Dirección Incorrecta", campo.error.toString())
        campo.setText("Av. Hidalgo 10")
        db.refuses = { it.startsWith("Conductores/") }
        pausarCuadros()
        direccion.pulsar(R.id.btnGuardar)
        esperarCierre(ShadowDialog.getLatestDialog())
        // A failed write shows its error on the field, and the dialog stays open so the driver can
        // retry.
        assertEquals("No se pudo guardar la dirección", campo.error.toString())
        assertTrue(direccion.isShowing)
        // With writes allowed again, the same dialog saves; it then closes, and the document and
        // label hold the new address.
        db.refuses = null
        direccion.pulsar(R.id.btnGuardar)
        esperarCierre(direccion)
        assertEquals("Av. Hidalgo 10" to "Av. Hidalgo 10", conductor()["direccion"] to perfil.texto(R.id.lblDireccion))
    }

    @Test
    fun cambiaContrasenaSoloConLaActualYConfirmada() {
        iniciarStandIns()
        val perfil = abrir()
        perfil.findViewById<View>(R.id.imgContrasena).performClick()
        val dialogo = ShadowDialog.getLatestDialog()
        val campos = listOf(R.id.txtPasswordActual, R.id.txtNuevaContrasena, R.id.txtPasswordConfirmar).map { dialogo.findViewById<EditText>(it) }
        /** Fills the three fields, saves and returns the errors the first two then show. */
        fun guardar(vararg claves: String): List<String?> {
            // The three values go to current, new and confirmation, in that order.
            campos.forEachIndexed { i, campo -> campo.setText(claves[i]) }
            dialogo.pulsar(R.id.btnGuardar)
            esperar { true }
            return campos.take(2).map { it.error?.toString() }
        }
        // The current password is checked first; only then length, then the match, each shown as
        // the only error.
        assertEquals(listOf("Contraseña Incorrecta", null), guardar("Otra2025", "Nueva2025", "Nueva2025"))
        assertEquals(listOf(null, "Contraseña muy corta"), guardar("Conduce2025", "abc", "abc"))
        assertEquals(listOf(null, "Contraseñas no coinciden"), guardar("Conduce2025", "Nueva2025", "Nueva2026"))
        guardar("Conduce2025", "Nueva2025", "Nueva2025")
        esperar { !dialogo.isShowing }
        // The password lives in the account only, never in the driver's document.
        assertFalse(conductor().containsKey("password"))
        // The new password now signs in to the account.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("carlos.ramirez@example.com", "Nueva2025").isSuccessful)
    }
}
