/*
 * Checks the password-recovery screen; enviar types an email, taps the button and returns the
 * message label's text. A registered address receives the reset email, the field is hidden, and
 * the button becomes one that closes the screen. Empty, unknown or malformed addresses only change
 * the message and send nothing.
 */
package login

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import mx.honeymustard.appzounydriver.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import recuperar_contrasena.RecuperarContrasena
import soporte.esperar
import soporte.iniciarStandIns

@RunWith(RobolectricTestRunner::class)
class RecuperarContrasenaTest {

    private lateinit var pantalla: RecuperarContrasena

    @Before
    fun abrir() {
        iniciarStandIns()
        // Each test gets a new screen, built after iniciarStandIns has run.
        pantalla = Robolectric.buildActivity(RecuperarContrasena::class.java).setup().get()
    }

    private fun enviar(correo: String): String {
        pantalla.findViewById<EditText>(R.id.txtCorreo).setText(correo)
        pantalla.findViewById<Button>(R.id.btnRecuperar).performClick()
        esperar { true }
        return pantalla.findViewById<TextView>(R.id.lblTexto).text.toString()
    }

    @Test
    fun correoRegistradoRecibeElEnlaceYElBotonCierra() {
        // The success text begins with four spaces, kept in the expected prefix.
        assertTrue(enviar("carlos.ramirez@example.com").startsWith("    ENVIADO"))
        // Exactly one reset request is recorded, for the typed address.
        assertEquals(listOf("carlos.ramirez@example.com"), FirebaseAuth.sentPasswordResetEmails())
        assertEquals(View.GONE, pantalla.findViewById<EditText>(R.id.txtCorreo).visibility)
        val boton = pantalla.findViewById<Button>(R.id.btnRecuperar)
        // After success the same button takes on a new role: tapping it only finishes the screen.
        assertEquals("INICIAR SESIÓN", boton.text.toString())
        boton.performClick()
        assertTrue(pantalla.isFinishing)
    }

    @Test
    fun correoVacioODesconocido() {
        assertEquals("El correo es necesario", enviar(""))
        assertEquals(
            "El correo electrónico ingresado no se encuentra en nuestra base de datos. Favor de intentar de nuevo.",
            enviar("nadie@example.com")
        )
        // A malformed address shows the authentication error's own English message as is, unlike
        // the screen's Spanish messages.
        assertEquals("The email address is badly formatted.", enviar("nadie"))
        // None of the three attempts sent a reset email, and the screen stays open.
        assertTrue(FirebaseAuth.sentPasswordResetEmails().isEmpty())
        assertFalse(pantalla.isFinishing)
    }
}
