/*
 * Shows the sign-up form for a user who arrives with a phone number in the "celular" intent extra.
 * The sex chosen in a radio group is kept in sexo. Pressing the button runs
 * FuncionesRegistro.validar, then asks FirebaseAuth which sign-in methods the email already has.
 * Only when neither email/password nor email-link is present does it call
 * FuncionesRegistro.registro, passing itself so it can be finished once registration succeeds.
 */
package registro

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.EditText
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import co.ceryle.radiorealbutton.RadioRealButtonGroup
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import mx.honeymustard.appzounydriver.R

class Registro : AppCompatActivity() {

    /**
     * Taken from the launching intent. If the extra is missing, a valid form never reaches
     * registro.
     */
    var celular: String? = null
    /**
     * Stays empty until a button is picked, and validar treats empty as no choice.
     */
    var sexo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registro)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)

        celular = intent.getStringExtra("celular")

        var txtNombre = findViewById<EditText>(R.id.txtNombre)
        var txtApellidos = findViewById<EditText>(R.id.txtApellidos)
        var txtApellidoMaterno = findViewById<EditText>(R.id.txtApellidoMaterno)
        var txtPasswordConfirmar = findViewById<EditText>(R.id.txtPasswordConfirmar)
        var txtCorreo = findViewById<EditText>(R.id.txtCorreo)
        var txtPassword = findViewById<EditText>(R.id.txtPassword)
        var btnRegistrar = findViewById<Button>(R.id.btnRegistrar)
        var radioGroup = findViewById<RadioRealButtonGroup>(R.id.radioGroup)

        // Position 0 stores "H" and 1 stores "M". Any other position leaves the previous value.
        radioGroup.setOnClickedButtonListener { button, position ->
            if (position == 0) {
                sexo = "H"
            } else if (position == 1) {
                sexo = "M"
            }
        }

        btnRegistrar.setOnClickListener {

            val funciones = FuncionesRegistro()
            val mAuth = FirebaseAuth.getInstance()

            val validacion = funciones.validar(
                txtNombre,
                txtApellidos,
                txtPasswordConfirmar,
                txtCorreo,
                txtPassword,
                sexo,
                applicationContext
            )

            if (validacion) {
                // The lookup is asynchronous, so the result is handled later in this listener and
                // not on the click itself.
                mAuth.fetchSignInMethodsForEmail(txtCorreo.text.toString())
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val signInMethods: List<String>? = task.getResult()?.getSignInMethods()

                            // If the result carries no method list, nothing further happens.
                            if (signInMethods != null) {
                                // Either method means the email already belongs to an account, and
                                // both cases show the same error.
                                if (signInMethods.contains(EmailAuthProvider.EMAIL_PASSWORD_SIGN_IN_METHOD)) {
                                    txtCorreo.setError("Correo ya registrado")
                                } else if (signInMethods.contains(EmailAuthProvider.EMAIL_LINK_SIGN_IN_METHOD)) {
                                    txtCorreo.setError("Correo ya registrado")
                                } else {
                                    txtCorreo.setError(null)
                                    // Inside this lambda, this is the Registro activity, which
                                    // registro uses for its dialog, its listener and the final
                                    // finish().
                                    celular?.let { numero ->
                                        FuncionesRegistro().registro(
                                            txtNombre,
                                            txtApellidos,
                                            txtCorreo,
                                            txtPassword,
                                            sexo,
                                            applicationContext,
                                            this,
                                            numero,
                                            txtApellidoMaterno
                                        )
                                    }

                                }
                            }

                        } else {
                            // Any failed lookup, for example a network error, is reported on the
                            // email field and no registration is attempted.
                            txtCorreo.setError("No se pudo verificar el correo")
                        }
                    }

            }
        }
    }
}
