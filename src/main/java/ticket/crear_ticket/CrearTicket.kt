/*
 * Lets a signed-in driver file a support ticket with a subject and a description. On creation it
 * looks up the driver's Firestore record by user id to get the email, which the send button needs
 * before it calls registrar. registrar posts the ticket through the Retrofit service while a
 * progress dialog is shown. It then passes the returned status to FuncionesCrearTicket, whose
 * dialog closes this screen. attachBaseContext wraps the context with ViewPump so the Calligraphy
 * font setup can apply to inflated views.
 */
package ticket.crear_ticket

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import dmax.dialog.SpotsDialog
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import modelo.Driver
import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import serticios_zouny.ConfigWSZouny

class CrearTicket : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crear_ticket)
        requestedOrientation=  ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        // Sets the Calligraphy default font and the font attribute that the interceptor reads when
        // views are inflated through the ViewPump-wrapped context.
        ViewPump.init(ViewPump.builder().addInterceptor(CalligraphyInterceptor(
            CalligraphyConfig.Builder().setDefaultFontPath("font/nunito-light.ttf").setFontAttrId(R.attr.fontPath).build()))

            .build())
        val txtAsunto = findViewById<EditText>(R.id.txtAsunto)
        val txtDescripcion = findViewById<EditText>(R.id.txtDescripcion)

        // The back arrow closes the screen without sending anything.
        findViewById<ImageView>(R.id.imbBack).setOnClickListener{
            finish()
        }
        // Se llena de forma asíncrona con el correo del conductor
        var correo: String? = null
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser

        // With no signed-in user no lookup runs, so correo stays null and the send button never
        // sends.
        if(currentUser !=null) {
            val docRef = FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES)
            // Only success is handled; the document is read by the Firebase uid from the
            // collection named by CommonClass().CONDUCTORES.
            docRef.document(currentUser.uid).get().addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(ds: DocumentSnapshot?) {
                    // A missing document, or one that does not map to Driver, leaves correo null.
                    var objModel = ds?.toObject(Driver::class.java)
                    if (objModel != null) {
                        correo = objModel.correo
                    }else{
                        Log.e("Run","ñe")
                    }
                }
            })
        }

        findViewById<Button>(R.id.btnEnviarTiket).setOnClickListener{
            Log.e("Run","machis")
            // Both fields must be non-empty; text made only of spaces still passes this check.
            if(txtAsunto.text.toString().length>0   && txtDescripcion.text.toString().length>0){
                // If the email has not arrived yet, the click does nothing and the user sees no
                // message.
                correo?.let {
                    registrar(it,txtAsunto.text.toString(),txtDescripcion.text.toString())
                }
            }
        }

    }
    /**
     * Reads the current user again because the uid is sent with the ticket; if there is no user at
     * this point, nothing is sent and no dialog appears.
     */
    private fun registrar(correo:String,txtAsunto:String,txtDescripcion:String) {
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser


        if(currentUser != null){
            // The progress dialog stays up until one of the callbacks below dismisses it.
            val dialog = SpotsDialog(this)
            dialog.show()
            dialog.setMessage("Espere un momento...")

            // The arguments go in this order: uid, email, description, the fixed string
            // "Conductores", then subject, so description comes before subject here.
            val llamada = ConfigWSZouny.apiService.registrarTicket(currentUser.uid, correo, txtDescripcion, "Conductores",txtAsunto)
            Log.e("Oli","lalalalalalalalalalalala")

            // enqueue runs the request in the background, and Retrofit delivers these callbacks on
            // the Android main thread, so the dialogs can be shown directly.
            llamada.enqueue(object : Callback<NewTicket> {
                override fun onResponse(call: Call<NewTicket>, response: Response<NewTicket>) {
                    val objModel = response.body()
                    if (objModel != null) {
                        Log.e("okokok", objModel.getMensaje().toString())
                        Log.e("okokok", objModel.getStatus().toString())
                        Log.e("okokok", objModel.getId())
                        // The server status picks the dialog: 1 shows success and any other value
                        // shows the error message.
                        FuncionesCrearTicket().mostrarDialogo(objModel.getStatus(),this@CrearTicket)
                        dialog.dismiss()
                    } else {
                        // An HTTP error status or an empty body shows the error dialog too.
                        FuncionesCrearTicket().mostrarDialogo(0,this@CrearTicket)
                        dialog.dismiss()
                    }
                }

                // Network failures and failures to convert the response are handled the same way
                // as status 0.
                override fun onFailure(call: Call<NewTicket>, t: Throwable) {
                    Log.e("eRROR", "" + t.message)
                    FuncionesCrearTicket().mostrarDialogo(0,this@CrearTicket)
                    dialog.dismiss()
                }
            })
        }




    }

    /**
     * Wrapping the base context is what lets ViewPump intercept view inflation for this activity.
     */
    override fun attachBaseContext(newBase: Context?) {
        newBase?.let{
            super.attachBaseContext(ViewPumpContextWrapper.wrap(it))
        }
    }
}
