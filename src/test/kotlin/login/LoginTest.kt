/*
 * Covers sign-in on the Login screen with seeded accounts. It checks form validation, account
 * errors shown on the fields, credentials remembered in Paper, and the session token written to
 * the driver's document. entrar fills both fields, optionally taps the remember switch, and taps
 * the login button. abrio peeks at the next started activity without consuming it, so it can be
 * waited on and then asserted. The last test signs in through entrarComoConductor, then changes
 * token_sesion from outside to check that CajonActivity finishes and shows a dialog.
 */
package login

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import arranque.entrarComoConductor
import cajon.CajonActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.rm.rmswitch.RMSwitch
import io.paperdb.Paper
import mx.honeymustard.appzounydriver.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import soporte.esperar
import soporte.iniciarStandIns
import soporte.textos

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * The seed driver's document, read back to check what sign-in wrote.
     */
    private val conductor = "Conductores/conductorSeed01"

    @Before
    fun iniciar() {
        iniciarStandIns()
    }

    private fun abrirLogin(): Login = Robolectric.buildActivity(Login::class.java).setup().get()

    private fun entrar(login: Login, correo: String, password: String, recordar: Boolean = false) {
        login.findViewById<EditText>(R.id.txtCorreo).setText(correo)
        login.findViewById<EditText>(R.id.txtPassword).setText(password)
        // The switch toggles on each click, so on an already checked switch this turns remembering
        // off.
        if (recordar) login.findViewById<RMSwitch>(R.id.switchRecordarPass).performClick()
        login.findViewById<TextView>(R.id.btnLogin).performClick()
        esperar { true }
    }

    /**
     * Peeking leaves the intent queued, so repeated calls inside esperar and the later assertion
     * all see the same activity.
     */
    private fun abrio(activity: Activity): String? =
        shadowOf(activity).peekNextStartedActivity()?.component?.className

    /**
     * .result reads the task's value directly, so the Firestore get must already have completed.
     */
    private fun documento(path: String) = FirebaseFirestore.getInstance().document(path).get().result.data!!

    /**
     * Index 0 is the email field's error and index 1 the password field's; each is null when no
     * error is set.
     */
    private fun errores(login: Login) = listOf(R.id.txtCorreo, R.id.txtPassword).map {
        login.findViewById<EditText>(it).error?.toString()
    }

    @Test
    fun conductorEntraGuardaSesionYAbreCajon() {
        val login = abrirLogin()
        entrar(login, "carlos.ramirez@example.com", "Conduce2025", recordar = true)
        esperar { abrio(login) != null }

        assertEquals(CajonActivity::class.java.name, abrio(login))
        val doc = documento(conductor)
        // Sign-in replaces the seeded session token with a new one of 32 uppercase hex digits.
        assertNotEquals("6F1C2B7E9A0D4C3B8E5F7A1D2C3B4E5F", doc["token_sesion"])
        assertTrue((doc["token_sesion"] as String).matches(Regex("[0-9A-F]{32}")))
        assertEquals("Android", doc["plataforma"])
        // The document's token must equal the device's current messaging token.
        assertEquals(FirebaseMessaging.getInstance().token.result, doc["token"])
        // The driver's settings are cached in Paper at sign-in, where other screens read them.
        assertEquals(20, Paper.book().read<Int>("segundosEsperaViaje"))
        assertEquals(150, Paper.book().read<Int>("notificacionProximoLlegada"))
        assertEquals(40, Paper.book().read<Int>("notificacionLlegada"))
        assertEquals(4000.0, Paper.book().read<Double>("rangoBusqueda")!!, 0.0)
        assertEquals(300, Paper.book().read<Int>("radioFinalizacion"))
        assertEquals("carlos.ramirez@example.com", Paper.book().read<String>("correo"))
        assertEquals("Conduce2025", Paper.book().read<String>("password"))

        // The next start signs in by itself with the remembered credentials.
        FirebaseAuth.getInstance().signOut()
        // A fresh Login, with correo and password still in Paper, signs in without input and shows
        // the switch checked.
        val otro = abrirLogin()
        esperar { abrio(otro) != null }
        assertTrue(otro.findViewById<RMSwitch>(R.id.switchRecordarPass).isChecked)
        assertEquals(CajonActivity::class.java.name, abrio(otro))
    }

    @Test
    fun sinRecordarBorraCredenciales() {
        // A stored pair with a wrong password, so the automatic sign-in on opening fails.
        Paper.book().write("correo", "carlos.ramirez@example.com")
        Paper.book().write("password", "Anterior2025")
        val login = abrirLogin()
        // The failure puts the error on the password field, and the stored email is removed.
        esperar { errores(login)[1] == "Contraseña Incorrecta" }
        // The remembered pair failed and is wiped; the driver turns the switch off and signs in.
        assertNull(Paper.book().read<String>("correo"))
        // The switch starts checked because credentials were stored; this click turns it off.
        login.findViewById<RMSwitch>(R.id.switchRecordarPass).performClick()

        entrar(login, "carlos.ramirez@example.com", "Conduce2025")
        esperar { abrio(login) != null }
        // With the switch off, a successful sign-in stores no credentials, but the settings are
        // still cached.
        assertNull(Paper.book().read<String>("correo"))
        assertNull(Paper.book().read<String>("password"))
        assertEquals(20, Paper.book().read<Int>("segundosEsperaViaje"))
    }

    @Test
    fun erroresDelFormulario() {
        val login = abrirLogin()
        // Empty fields set both required-field errors in the same attempt.
        entrar(login, "", "")
        assertEquals(listOf("Correo necesario", "Contraseña necesaria"), errores(login))
        // A badly formed email is caught before any account lookup, and no screen is started.
        entrar(login, "carlos.ramirez", "x")
        assertEquals("Correo no valido", errores(login)[0])
        assertNull(abrio(login))
    }

    @Test
    fun erroresDeLaCuenta() {
        val login = abrirLogin()
        // An unknown email marks only the email field; a wrong password marks only the password
        // field.
        entrar(login, "nadie@example.com", "Conduce2025")
        assertEquals(listOf("Correo no registrado", null), errores(login))
        entrar(login, "carlos.ramirez@example.com", "Otra2025")
        assertEquals(listOf(null, "Contraseña Incorrecta"), errores(login))
        // An account registered as a passenger is refused on the email field, and nothing is
        // opened.
        entrar(login, "ana.lopez@example.com", "Pasajera2025")
        assertTrue(errores(login)[0]!!.startsWith("La cuenta es de Pasajero, "))
        assertNull(abrio(login))
    }

    @Test
    fun otraSesionCierraCajonYAvisa() {
        val cajon = entrarComoConductor()
        esperar { true }
        assertFalse(cajon.isFinishing)

        // Another device signing in writes a different token_sesion. The open drawer notices the
        // change, finishes, and shows a closed-session dialog.
        FirebaseFirestore.getInstance().document(conductor).update("token_sesion", "OTRODISPOSITIVO")
        esperar { cajon.isFinishing }
        val dialogo = ShadowDialog.getLatestDialog()
        assertTrue(dialogo.isShowing)
        assertTrue("Tu sesión se ha cerrado" in textos(dialogo.window!!.decorView))
        // lblNo dismisses the dialog.
        dialogo.findViewById<TextView>(R.id.lblNo).performClick()
        assertFalse(dialogo.isShowing)
    }
}
