/*
 * Runs the sign-in screen. It wires the email and password fields, a remember-password switch, and
 * links to registration and password recovery. Input that passes the checks goes to
 * FuncionesLogin().autoLogin together with the activity and the switch state. At startup it reads
 * a stored email and password from the Paper store under the keys from CommonClass; when both are
 * present and non-empty, it turns the switch on and signs in automatically. A companion property
 * exposes the last created instance to other code. attachBaseContext wraps the context with
 * ViewPump below Android 10, which pairs with the Calligraphy font configuration done in onCreate.
 */
package login

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.rm.rmswitch.RMSwitch
import com.tuyenmonkey.textdecorator.TextDecorator
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.paperdb.Paper
import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass
import recuperar_contrasena.RecuperarContrasena
import registro.EnviarNumCelular
import utilerias.TransparentStatusBar

class Login : AppCompatActivity() {
    companion object {
        /**
         * Set to the current activity in onCreate and not reset anywhere in this class, so it
         * keeps referring to the last created Login.
         */
        private var loginInstance: Login? = null
        var login: Login?
            get() {

                return loginInstance
            }
            set(value) {

                loginInstance = value
            }

    }
    lateinit var txtCorreo: EditText
    lateinit var txtPassword: EditText
    lateinit var switchRecordarPass: RMSwitch
    /**
     * Passed to autoLogin as its remember flag; it follows the switch, and existeCredencial sets
     * it at startup from whether stored credentials exist.
     */
    var guardarContrasena: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        // Paper has to be initialised before the Paper.book() reads at the end of onCreate.
        Paper.init(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        TransparentStatusBar(this)
        switchRecordarPass = findViewById(R.id.switchRecordarPass)
        // Configure ViewPump para aplicar el efecto Calligraphy
        ViewPump.init(
            ViewPump
                .builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("font/nunito-light.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
        )
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        txtCorreo = findViewById<View>(R.id.txtCorreo) as EditText
        txtPassword = findViewById<View>(R.id.txtPassword) as EditText
        val btnLogin = findViewById<View>(R.id.btnLogin)
        val btnCrearCuenta = findViewById<View>(R.id.btnIrRegistrar) as TextView
        val btnRecuperarPass = findViewById<View>(R.id.btnOlvidePassword) as TextView

        // Published here, before existeCredencial below may start an automatic sign-in.
        login = this@Login
        switchRecordarPass.addSwitchObserver(
            object : RMSwitch.RMSwitchObserver {
                override fun onCheckStateChange(switchView: RMSwitch, isChecked: Boolean) {
                    Log.e("isChecked: ", isChecked.toString())
                    // Tracks the user's choice; existeCredencial can set it again at startup along
                    // with the switch.
                    guardarContrasena = isChecked
                }
            }
        )

        btnLogin.setOnClickListener {

            if (TextUtils.isEmpty(txtCorreo.text.toString())
                || TextUtils.isEmpty(txtPassword.text.toString())
            ) {

            } else {
                // Uses Android's standard email pattern; empty fields never reach this point.
                if (!Patterns.EMAIL_ADDRESS.matcher(txtCorreo.text.toString()).matches()) {
                    txtCorreo.error = "Correo no valido"
                } else {

                    FuncionesLogin().autoLogin(
                        txtCorreo.text.toString(),
                        txtPassword.text.toString(),
                        txtCorreo,
                        txtPassword,
                        this,
                        guardarContrasena,
                        applicationContext
                    )
                    // Clears any earlier email error once a login has been started with the raw
                    // field text.
                    txtCorreo.error = null
                }
            }

            // These checks run after the branch above whatever its outcome, marking each empty
            // field separately so both can show errors at once.
            if (TextUtils.isEmpty(txtCorreo.text.toString())) {
                txtCorreo.error = "Correo necesario"
            }
            if (TextUtils.isEmpty(txtPassword.text.toString())) {
                txtPassword.error = "Contraseña necesaria"
            }

        }

        // Underlines character ranges 0 to 2 and 3 to 11 of the 11-character label.
        TextDecorator.decorate(btnCrearCuenta, "Registrarme")
            .underline(0, 2)
            .underline(3, 11)
            .build()
        btnCrearCuenta.setOnClickListener {

            startActivity(Intent(applicationContext, EnviarNumCelular::class.java))

        }
        // Adds the underline paint flag while keeping the view's existing flags.
        btnRecuperarPass.paintFlags = btnRecuperarPass.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        btnRecuperarPass.setOnClickListener {
            startActivity(Intent(applicationContext, RecuperarContrasena::class.java))
        }
        // Reads the stored email and password; when nothing is stored, both are null and no
        // automatic login follows.
        existeCredencial(
            Paper.book()
                .read(
                    CommonClass().correo
                ),
            Paper.book()
                .read(
                    CommonClass().password
                )
        )

    }

    /**
     * Starts autoLogin only when both values are non-null and non-empty, passing the current
     * guardarContrasena, which existeCredencial has set just before.
     */
    private fun credencialesGuardadas(correo: String?, password: String?) {
        if (correo != null && password != null) {
            if (!TextUtils.isEmpty(correo) && !TextUtils.isEmpty(password)) {
                FuncionesLogin().autoLogin(
                    correo,
                    password,
                    txtCorreo,
                    txtPassword,
                    this@Login,
                    guardarContrasena, applicationContext
                )

            }
        }
    }

    /**
     * Sets the switch and flag from whether both stored values exist and are non-empty. Then, in
     * every branch, it reads the store again and hands the values to credencialesGuardadas, which
     * decides whether to sign in.
     */
    private fun existeCredencial(correo: String?, password: String?) {
        if (correo != null && password != null) {
            if (!TextUtils.isEmpty(correo) && !TextUtils.isEmpty(password)) {
                switchRecordarPass.isChecked = true
                guardarContrasena = true
                credencialesGuardadas(
                    Paper.book()
                        .read(CommonClass().correo),
                    Paper.book()
                        .read(CommonClass().password)
                )
            } else {
                guardarContrasena = false
                credencialesGuardadas(
                    Paper.book()
                        .read(CommonClass().correo),
                    Paper.book()
                        .read(CommonClass().password)
                )
            }
        } else {
            guardarContrasena = false
            credencialesGuardadas(
                Paper.book()
                    .read(CommonClass().correo),
                Paper.book()
                    .read(CommonClass().password)
            )
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // newBase!! throws if the system passes null; ViewPump wrapping is applied only below
            // Android 10.
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
        } else {
            super.attachBaseContext(newBase)
        }

    }
}
