/*
 * Robolectric tests of phone sign-up, from the number screen EnviarNumCelular to the Registro form
 * and on to CajonActivity, checked against what the app leaves in auth, Firestore, Paper and
 * toasts. EnviarNumCelular sends a code, checks it, then starts Registro with the number and the
 * signed-in uid as extras. Registro validates its fields and writes the driver's Conductores
 * document. Each test gets a freshly set-up EnviarNumCelular from abrir, after iniciarStandIns,
 * and cerrar destroys it. The helpers type into txtCelular and press btnEnviarCodigo, the one
 * button that sends the number, then the code, then moves on.
 */
package registro

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import cajon.CajonActivity
import io.paperdb.Paper
import co.ceryle.radiorealbutton.RadioRealButtonGroup
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import modelo.Driver
import mx.honeymustard.appzounydriver.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import soporte.esperar
import soporte.filas
import soporte.iniciarStandIns
import zenrania.DocumentosConductor

@RunWith(RobolectricTestRunner::class)
class RegistroTest {

    /**
     * envio, celular and lblTexto are getters, so each access calls control.get() and findViewById
     * again instead of keeping a view.
     */
    private lateinit var control: ActivityController<EnviarNumCelular>
    private val envio get() = control.get()
    private val celular get() = envio.findViewById<EditText>(R.id.txtCelular)
    /**
     * Gives the label's text as it stands at the moment of reading, so read it after the looper
     * has run.
     */
    private val lblTexto get() = envio.findViewById<TextView>(R.id.lblTexto).text.toString()

    @Before
    fun abrir() {
        // Must come before buildActivity, since it starts the app's services and empties the Paper
        // book the screens read. setup() runs create, start, resume and visible.
        iniciarStandIns()
        control = Robolectric.buildActivity(EnviarNumCelular::class.java).setup()
    }

    /** EnviarNumCelular listens on the app-wide EventBus: only the screen of this test may answer. */
    @After
    fun cerrar() {
        control.destroy()
    }

    /** Types [texto] key by key, as the field's watcher and filters see it. */
    private fun teclear(texto: String) {
        // Clearing first means every call starts from an empty field, whatever an earlier enviar
        // left there.
        celular.setText("")
        texto.forEach { celular.text.append(it) }
    }

    /**
     * Types, presses the send button, then esperar { true } idles the main looper once so the work
     * the click posted runs before the caller asserts.
     */
    private fun enviar(texto: String) {
        teclear(texto)
        envio.findViewById<Button>(R.id.btnEnviarCodigo).performClick()
        esperar { true }
    }

    private fun llenar(registro: Registro, correo: String, password: String, confirmar: String) {
        // zip pairs each id with the text at the same position and stops at the shorter list, so
        // the two lists must keep the same length and order. The names are fixed; only email and
        // the two passwords vary.
        val campos = listOf(R.id.txtNombre, R.id.txtApellidos, R.id.txtApellidoMaterno, R.id.txtCorreo, R.id.txtPassword, R.id.txtPasswordConfirmar)
        campos.zip(listOf("Mario", "Pérez", "Luna", correo, password, confirmar)).forEach { (id, texto) ->
            registro.findViewById<EditText>(id).setText(texto)
        }
    }

    /**
     * peek does not consume the started intent, so the same one is seen on repeated calls, as in
     * the wait at 111 and the check at 113. It is null while nothing was started.
     */
    private fun abrio(activity: Activity) = shadowOf(activity).peekNextStartedActivity()

    @Test
    fun numeroNuevoSeVerificaYCreaLaCuenta() {
        // The ten typed digits behind "+52" and the "1" that Mexico's numbers take.
        val numero = "+5218715550000"
        enviar("8715550000")
        // After the first send the same button now submits the code.
        assertEquals("SIGUIENTE", envio.findViewById<Button>(R.id.btnEnviarCodigo).text.toString())
        assertEquals("Código enviado a $numero", ShadowToast.getTextOfLatestToast())
        // !! fails the test at once if no code went to this number.
        val primero = PhoneAuthProvider.lastCodeSent(numero)!!

        // Picks whichever of two six-digit values differs from the real code, so this always takes
        // the wrong-code path.
        enviar(if (primero == "000000") "111111" else "000000")
        assertTrue(lblTexto.contains("INCORRECTO"))

        // Counting toasts first lets the wait end exactly when the resend has shown one more.
        val toasts = ShadowToast.shownToastCount()
        envio.findViewById<TextView>(R.id.lblEnviarAgain).performClick()
        esperar { ShadowToast.shownToastCount() == toasts + 1 }
        // Reads the code again after the resend and sends that latest one.
        val codigo = PhoneAuthProvider.lastCodeSent(numero)!!
        enviar(codigo)
        assertEquals("El código que ingresaste es CORRECTO.", lblTexto)

        // The third press, with the code accepted, starts Registro and finishes this screen.
        envio.findViewById<Button>(R.id.btnEnviarCodigo).performClick()
        val intent = abrio(envio)!!
        assertEquals(Registro::class.java.name, intent.component!!.className)
        assertEquals(numero, intent.getStringExtra("celular"))
        // Verifying the code left a user signed in; its uid is what Registro receives as idcel.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals(uid, intent.getStringExtra("idcel"))
        assertTrue(envio.isFinishing)

        // Built from the very intent EnviarNumCelular started, so it carries the celular and idcel
        // extras.
        val registro = Robolectric.buildActivity(Registro::class.java, intent).setup().get()
        llenar(registro, "mario.perez@example.com", "Nuevo2025", "Nuevo2025")
        // Child 1 of the group is the choice stored as sexo "M" below.
        registro.findViewById<RadioRealButtonGroup>(R.id.radioGroup).getChildAt(1).performClick()
        registro.findViewById<Button>(R.id.btnRegistrar).performClick()
        // Registration finishes asynchronously; waits until some activity start is recorded.
        esperar { abrio(registro) != null }

        assertEquals(CajonActivity::class.java.name, abrio(registro)!!.component!!.className)
        assertTrue(registro.isFinishing)
        assertEquals("Usuario Registrado!", ShadowToast.getTextOfLatestToast())
        // result is read without waiting, so the write must already be complete by the time
        // CajonActivity was started.
        val doc = FirebaseFirestore.getInstance().document("Conductores/$uid").get().result
        val datos = doc.data!!
        val esperado = mapOf("nombre" to "Mario", "apellidoPaterno" to "Pérez", "apellidoMaterno" to "Luna",
            "correo" to "mario.perez@example.com", "celular" to numero, "sexo" to "M", "uuid" to uid,
            "zenrania" to false, "rating" to 0L, "viajes_completados" to 0L)
        // filterKeys limits the comparison to the listed keys, so extra fields such as
        // fecha_registro do not break it. rating and viajes_completados are 0L because Firestore
        // hands integral numbers back as Long.
        assertEquals(esperado, datos.filterKeys { it in esperado })
        val driver = doc.toObject(Driver::class.java)!!
        assertNotNull(driver.fecha_registro)
        assertFalse(driver.documentos_auto)
        // A new driver's document screen lists the four documents still to be supplied.
        val misDocumentos = Robolectric.buildActivity(DocumentosConductor::class.java).setup().get().findViewById<RecyclerView>(R.id.recyclerDocumentacion)
        assertEquals(listOf("INE", "Licencia de conducir", "Comprobante de domicilio", "Carta de no antecedentes penales"), filas(misDocumentos, 4))
        // Signing out and back in with the email and password shows the account holds that
        // credential under the same uid.
        FirebaseAuth.getInstance().signOut()
        val entrada = FirebaseAuth.getInstance().signInWithEmailAndPassword("mario.perez@example.com", "Nuevo2025")
        assertEquals(uid, entrada.result.user!!.uid)
    }

    @Test
    fun paisSeBuscaYCambiaElCodigo() {
        // Tapping the flag opens the country dialog.
        envio.findViewById<ImageView>(R.id.lblCodeCountry).performClick()
        val dialogo = ShadowDialog.getLatestDialog()
        val lista = dialogo.findViewById<RecyclerView>(R.id.recyclerCodeCountry)
        assertEquals(ListadoPaises.COUNTRIES.size, lista.adapter!!.itemCount)
        val busqueda = dialogo.findViewById<SearchView>(R.id.action_search)
        // Waits for both the adapter count and the laid-out row, since the filter and the layout
        // land on later looper passes.
        busqueda.setQuery("chi", false)
        esperar { lista.adapter!!.itemCount == 1 && lista.childCount == 1 }
        // An emptied search shows every country again.
        busqueda.setQuery("", false)
        esperar { lista.adapter!!.itemCount == ListadoPaises.COUNTRIES.size }
        busqueda.setQuery("chi", false)
        esperar { lista.adapter!!.itemCount == 1 && lista.childCount == 1 }
        // Picking the only match closes the dialog and sets the dial code to "+56".
        lista.getChildAt(0).performClick()

        assertFalse(dialogo.isShowing)
        assertEquals("+56", envio.findViewById<TextView>(R.id.lblCode).text.toString())
        val bandera = envio.findViewById<ImageView>(R.id.lblCodeCountry)
        // as? and ?. keep the condition false, rather than throwing, while the drawable is missing
        // or of another type.
        esperar { (bandera.drawable as? BitmapDrawable)?.bitmap?.let { shadowOf(it).createdFromResId } == R.drawable.flag_generica }
        enviar("8715550000")
        // Only Mexico's numbers take a "1" after the dial code.
        assertNotNull(PhoneAuthProvider.lastCodeSent("+568715550000"))
    }

    @Test
    fun perfilQueNoSeGuardaNoAbreLaApp() {
        val numero = "+5218715550001"
        enviar("8715550001")
        // The number is verified with the real code straight away.
        enviar(PhoneAuthProvider.lastCodeSent(numero)!!)
        envio.findViewById<Button>(R.id.btnEnviarCodigo).performClick()
        // nextStartedActivity consumes the intent, unlike abrio.
        val registro = Robolectric.buildActivity(Registro::class.java, shadowOf(envio).nextStartedActivity).setup().get()
        // Written before registering, so the last assert shows a failed registration leaves this
        // key as it was.
        Paper.book().write("segundosEsperaViaje", 20)
        llenar(registro, "mario.perez@example.com", "Nuevo2025", "Nuevo2025")
        registro.findViewById<RadioRealButtonGroup>(R.id.radioGroup).getChildAt(0).performClick()
        // From here the Firestore instance refuses any path starting with "Conductores/", so the
        // driver document cannot be saved.
        FirebaseFirestore.getInstance().refuses = { it.startsWith("Conductores/") }
        registro.findViewById<Button>(R.id.btnRegistrar).performClick()
        esperar { ShadowToast.getTextOfLatestToast() == "Error al registrar, intenta de nuevo" }

        // No screen opened, Registro stays, and no dialog is left showing.
        assertNull(abrio(registro))
        assertFalse(registro.isFinishing)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(20, Paper.book().read<Int>("segundosEsperaViaje"))
    }

    @Test
    fun numeroDePasajeroODeConductorSeRechaza() {
        // Both numbers are already in the seed, one as a passenger and one as a driver; each gets
        // its own error on the field.
        enviar("8717654321")
        assertEquals("Número Registrado a un Pasajero", celular.error?.toString())
        enviar("8711234567")
        assertEquals("Número Registrado Anteriormente", celular.error?.toString())
        // A refused number never gets a code sent.
        assertNull(PhoneAuthProvider.lastCodeSent("+5218711234567"))
    }

    @Test
    fun registroValidaSusCampos() {
        // Built with no intent, so it has no celular or idcel extras.
        val registro = Robolectric.buildActivity(Registro::class.java).setup().get()
        val boton = registro.findViewById<Button>(R.id.btnRegistrar)
        fun error(id: Int) = registro.findViewById<EditText>(id).error?.toString()

        // With everything empty, the same press flags the name and the password and toasts the
        // missing sex.
        boton.performClick()
        assertEquals("Campo necesario", error(R.id.txtNombre))
        assertEquals("Contraseña muy corta", error(R.id.txtPassword))
        assertEquals("Selecciona tu sexo", ShadowToast.getTextOfLatestToast())

        // Sex chosen and fields filled, only the mismatched confirmation is left, and the name's
        // old error is cleared.
        registro.findViewById<RadioRealButtonGroup>(R.id.radioGroup).getChildAt(0).performClick()
        llenar(registro, "mario.perez@example.com", "Nuevo2025", "Nuevo2026")
        boton.performClick()
        assertEquals("Contraseñas no coinciden", error(R.id.txtPassword))
        assertNull(error(R.id.txtNombre))

        val funciones = FuncionesRegistro()
        // Listed in the order validar takes its fields: name, surname, confirmation, email,
        // password.
        val campos = listOf(R.id.txtNombre, R.id.txtApellidos, R.id.txtPasswordConfirmar, R.id.txtCorreo, R.id.txtPassword)
            .map { registro.findViewById<EditText>(it) }
        llenar(registro, "mario.perez", "Nuevo2025", "Nuevo2025")
        // An email with no domain makes validar return false and set the email error.
        assertFalse(funciones.validar(campos[0], campos[1], campos[2], campos[3], campos[4], "H", registro))
        assertEquals("Correo no valido", error(R.id.txtCorreo))
        llenar(registro, "mario.perez@example.com", "Nuevo2025", "Nuevo2025")
        // With a well-formed email the same fields pass. "H" is passed as the sex.
        assertTrue(funciones.validar(campos[0], campos[1], campos[2], campos[3], campos[4], "H", registro))

        // An email that already signs in is refused before anything is created.
        llenar(registro, "luis.garcia@example.com", "Nuevo2025", "Nuevo2025")
        boton.performClick()
        // One looper pass lets the check against existing accounts set its error before the
        // asserts.
        esperar { true }
        assertEquals("Correo ya registrado", error(R.id.txtCorreo))
        assertNull(abrio(registro))
    }
}
