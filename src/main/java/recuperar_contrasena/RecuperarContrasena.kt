/*
 * Lets a user ask Firebase to send a password-reset email, from a screen whose main button does
 * two jobs. onCreate sets up the window, the portrait orientation and the default font, then wires
 * the back label and the button. The button's own label acts as the screen's state. Before a
 * successful send, a tap checks the email field and calls FirebaseAuth; after success the label
 * becomes "INICIAR SESIÓN", so the next tap closes the activity. A progress dialog is shown before
 * each request and dismissed in the listeners.
 */
package recuperar_contrasena

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.tuyenmonkey.textdecorator.TextDecorator
import dmax.dialog.SpotsDialog
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import mx.honeymustard.appzounydriver.R
import utilerias.TransparentStatusBar

class RecuperarContrasena : Activity() {
    @SuppressLint("ResourceAsColor")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recuperar_contrasena)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)


        TransparentStatusBar(this)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        // Registers a global ViewPump with a Calligraphy interceptor, so inflated text views
        // default to nunito-light unless they set the fontPath attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                                .setDefaultFontPath("font/nunito-light.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build())

        var btnRecuperar = findViewById<Button>(R.id.btnRecuperar)
        var txtCorreo = findViewById<EditText>(R.id.txtCorreo)
        var lblTexto = findViewById<TextView>(R.id.lblTexto)

        var lblRegresar = findViewById<TextView>(R.id.lblRegresar)
        lblRegresar.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }

        })
        // Applies the white color and underlines to character ranges of the eight-character text
        // "Regresar".
        TextDecorator.decorate(lblRegresar, "Regresar")
                .setTextColor(R.color.blanco,0,7 )
                .underline(0,2)
                .underline(3,8)
                .build()

        // One dialog is created per activity and reused for every send attempt.
        val dialog = SpotsDialog(this)

        btnRecuperar.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // The current button label decides whether a tap sends the request or only closes
                // the screen; the comparison ignores case.
                var accion =  btnRecuperar.text.toString()
                if(accion.equals("INICIAR SESIÓN", true)) {
                    finish()
                }else{
                    // Only an empty field is rejected here, so a value of spaces still reaches
                    // FirebaseAuth, which then reports its own error through the failure listener.
                    if(txtCorreo.text.toString().isEmpty()){
                        lblTexto.text = "El correo es necesario"
                    }else{
                        dialog.show()
                        dialog.setMessage("Espere un momento...")
                        // The request runs asynchronously, so the views below are updated later
                        // from the listeners, not in this click.
                        FirebaseAuth.getInstance().sendPasswordResetEmail(txtCorreo.text.toString())
                                .addOnCompleteListener(object : OnCompleteListener<Void> {
                                    override fun onComplete(task: Task<Void>) {
                                        // A completed but unsuccessful task changes nothing here;
                                        // the failure listener dismisses the dialog and shows the
                                        // message.
                                        if (task.isSuccessful) {
                                            Log.e("wa", "Email sent.")
                                            btnRecuperar.text ="INICIAR SESIÓN"
                                            lblTexto.text ="    ENVIADO\n\nEnseguida recibirá un correo electrónico con su contraseña."
                                            // Hiding the field leaves only the confirmation text
                                            // and the button, now labelled to close the screen.
                                            txtCorreo.visibility = View.GONE
                                            dialog.dismiss()
                                        }
                                    }
                                })
                                .addOnFailureListener(object : OnFailureListener {
                                    override fun onFailure(e: Exception) {
                                        dialog.dismiss()
                                        // Only this exact exception text, compared ignoring case,
                                        // is replaced with the Spanish not-found message; any
                                        // other error message is shown as received.
                                        if(e.message.equals("There is no user record corresponding to this identifier. The user may have been deleted.", true)){
                                            lblTexto.text ="El correo electrónico ingresado no se encuentra en nuestra base de datos. Favor de intentar de nuevo."
                                        }else{
                                            lblTexto.text =e.message.toString()

                                        }
                                    }
                                })
                    }
                }
            }
        })
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity; a
        // null context throws here.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }
}
