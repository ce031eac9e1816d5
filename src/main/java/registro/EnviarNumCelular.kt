package registro

import android.app.Dialog
import android.app.SearchManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.PhoneAuthProvider.ForceResendingToken
import com.google.firebase.auth.PhoneAuthProvider.OnVerificationStateChangedCallbacks
import com.squareup.picasso.Picasso
import com.tuyenmonkey.textdecorator.TextDecorator

import java.util.concurrent.TimeUnit

import modelo.CodigoApp

import mx.honeymustard.appzounydriver.R

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import utilerias.PantallaError

/**
 * Phone sign-up screen. The main button first sends the typed number to FuncionesRegistro for
 * validation, and the answers come back as CodigoApp events in onEvent. Code 9 starts a second
 * validation, and code 10 switches the screen to code entry and asks Firebase phone auth for an
 * SMS. Verification results arrive in mCallBacks, and a successful sign-in sets irFormulario. From
 * then on, the same button opens Registro. The class also receives country picks from the picker
 * dialog's adapter.
 */
class EnviarNumCelular : AppCompatActivity(),AdapterBusqueda.ContactsAdapterListener {

    /**
     * Holds the token from the latest onCodeSent, and resendVerificationCode does nothing while it
     * is null.
     */
    var forceResendingTokenOk: ForceResendingToken? = null
    private lateinit var txtCelular:TextView
    private lateinit var lblTexto:TextView
    private lateinit var btnEnviarCodigo:Button
    private lateinit var lblRegresar:TextView
    private lateinit var lblEnviarAgain:TextView
    /**
     * Holds the full number with its prefix, set the first time code 10 arrives; the toast, resend
     * and the Registro extra all use it.
     */
    private var numeroCelular:String? = null
    /**
     * Set only by onCodeSent; verifyPhoneNumberWithCode asserts it non-null, so a code can only be
     * checked after a code was sent.
     */
    private var mVerificationId: String? = null
    private lateinit var mCallBacks: OnVerificationStateChangedCallbacks
    private lateinit var lblCode: TextView
    private lateinit var lblCodeCountry:ImageView
    /**
     * Becomes true only after signInWithCredential succeeds, and switches the main button from
     * validating to opening Registro.
     */
    private var irFormulario:Boolean = false
    private val arrayPaises: List<Country> = ListadoPaises.COUNTRIES
    /**
     * This prefix is put before the typed digits everywhere a number is built: "+521" for Mexico,
     * otherwise the picked dial code.
     */
    private var paisSeleccionado:String ="+521"
    /**
     * A new dialog and adapter are built on each obtenerCodigos call; onContactSelected dismisses
     * the dialog.
     */
    lateinit var dialogCodeCountry:Dialog
    lateinit var adapterCountrys:AdapterBusqueda

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enviar_num_celular)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        // EventBus rejects a second registration of the same subscriber, so the check keeps a
        // re-created activity from failing here.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        txtCelular = findViewById(R.id.txtCelular)
        lblTexto = findViewById(R.id.lblTexto)
        btnEnviarCodigo = findViewById(R.id.btnEnviarCodigo)
        lblEnviarAgain = findViewById(R.id.lblEnviarAgain)
        lblRegresar = findViewById(R.id.lblRegresar)
        lblCodeCountry = findViewById(R.id.lblCodeCountry)
        lblCode = findViewById(R.id.lblCode)
        // Both labels stay hidden until code 10 puts the screen into code-entry mode.
        lblRegresar.visibility = View.GONE
        lblEnviarAgain.visibility = View.GONE
        lblEnviarAgain.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                // The label is enabled again only by onCodeSent or onVerificationFailed, so
                // repeated taps cannot stack resend requests.
                lblEnviarAgain.isEnabled =false
                resendVerificationCode(numeroCelular,forceResendingTokenOk)
            }
        })

        // Inserts dashes while the number is typed (XX-XXXX-XXXX)
        txtCelular.addTextChangedListener(object :TextWatcher{
            // Holds the length before each edit, so dashes are added only when the text grows and
            // deleting a dash does not re-add it.
            var len:Int = 0
            override fun afterTextChanged(s: Editable?) {

                val str: String = txtCelular.getText().toString()
                // Example: typing "5" then "5" gives length 2 after 1, so "55-" follows, and
                // "55-1234" (length 7) becomes "55-1234-". Each append fires the watcher again at
                // length 3 or 8, so no extra dash is added.
                if (str.length == 2 && len < str.length) {txtCelular.append("-")}
                if (str.length == 7 && len < str.length) {txtCelular.append("-")}

            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                len = txtCelular.getText().toString().length


            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        btnEnviarCodigo.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                // Until a sign-in succeeds this only starts validation, and the result comes back
                // through onEvent. The number is the prefix and the digits without dashes, e.g.
                // "+521" + "5512345678" gives "+5215512345678".
                if(!irFormulario){
                    FuncionesRegistro().validarNumeroPasajero(paisSeleccionado+ txtCelular.text.toString().replace("-",""))
                }else{

                    // currentUser's uid is asserted non-null; a successful sign-in set
                    // irFormulario, and this branch runs only after that. finish removes this
                    // screen from the back stack.
                    startActivity(Intent(applicationContext,Registro::class.java).putExtra("celular",numeroCelular).
                        putExtra("idcel",FirebaseAuth.getInstance().currentUser!!.uid))
                    finish()
                }
            }
        })

        // The Mexican flag matches the default prefix, so the picker shows the country the number
        // will use.
        Picasso.get().load(R.drawable.flag_mx).into(lblCodeCountry)
        // Matches the default value of paisSeleccionado (Mexico's dial code, which numbers follow
        // with a "1"), so the label and the number prefix agree before any country is picked.
        lblCode.text = "+52"

        lblCodeCountry.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                obtenerCodigos()
            }
        })

        // Colours the label across characters 0 to 7 and underlines the ranges 0–2 and 3–8 with
        // the decorator library.
        TextDecorator.decorate(lblRegresar, "Regresar").setTextColor(R.color.blanco,0,7)
            .underline(0,2).underline(3,8).build()

        lblRegresar.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                finish()
            }
        })

        // The first request and every resend share these callbacks, so the stored id and token
        // always come from the newest send.
        mCallBacks = object: OnVerificationStateChangedCallbacks(){
            override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {
                try {
                    // When Firebase read the SMS itself, the code is checked against
                    // mVerificationId. The code is then shown in the field, and the field is
                    // locked.
                    if(phoneAuthCredential.smsCode!=null) {
                        verifyPhoneNumberWithCode(phoneAuthCredential.smsCode.toString())
                        Log.e("onVerificationCompleted", "" + phoneAuthCredential.smsCode)
                        txtCelular.setText(phoneAuthCredential.smsCode.toString())
                        txtCelular.isEnabled =false
                    } else {
                        // Verified without an SMS: the credential itself signs in
                        signInWithPhoneAuthCredential(phoneAuthCredential)
                    }
                }catch (e:Exception){
                    // Any failure in automatic verification is only logged, and the screen stays
                    // in code-entry mode.
                    Log.e("erro","eerro")
                }

            }

            override fun onVerificationFailed(e: FirebaseException) {
                Log.e("onVerificationFailed", e.toString())
                // Re-enables resend so the user can retry after the error dialog.
                lblEnviarAgain.isEnabled =true
                PantallaError().mostrarDialogoError(this@EnviarNumCelular,"Error al enviar código: \n "+e.toString())
            }

            override fun onCodeSent(
                verificationId: String,
                forceResendingToken: ForceResendingToken
            ) {
                super.onCodeSent(verificationId, forceResendingToken)
                // A resend replaces both values, so later codes are checked against the newest
                // verification id.
                forceResendingTokenOk = forceResendingToken
                mVerificationId = verificationId
                Log.e("onCodeSent",verificationId )
                lblEnviarAgain.isEnabled =true
                Toast.makeText(applicationContext,"Código enviado a "+numeroCelular,Toast.LENGTH_SHORT).show()
            }
        }

    }


    /**
     * Builds a credential from the stored verification id and a code, either typed or read
     * automatically, then signs in with it.
     */
    private fun verifyPhoneNumberWithCode(smsCode: String) {
        Log.e("verify",smsCode)
        val credential =
            PhoneAuthProvider.getCredential( this.mVerificationId!!, smsCode)
        signInWithPhoneAuthCredential(credential)
    }

    private fun signInWithPhoneAuthCredential(phoneAuthCredential: PhoneAuthCredential) {
        Log.e("Hola","signInWithPhoneAuthCredential")
        // A failure only changes the message, so the user can type another code and press the
        // button again.
        FirebaseAuth.getInstance().signInWithCredential(phoneAuthCredential)
            .addOnCompleteListener(this, OnCompleteListener<AuthResult?> { task ->
                if (task.isSuccessful) {

                    // FirebaseAuth.getInstance() does not return null, so this branch runs on
                    // every successful sign-in.
                    if (FirebaseAuth.getInstance() != null) {
                        lblTexto.setText("El código que ingresaste es CORRECTO.")
                        irFormulario = true
                    }
                } else {
                    lblTexto.setText("El código que ingresaste es INCORRECTO.\nFavor de intentar nuevamente")
                    Log.e("error",""+task.exception )
                }
            })

    }


    private fun obtenerCodigos(){
        dialogCodeCountry = Dialog(this,android.R.style.Theme_Dialog)
        dialogCodeCountry.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogCodeCountry.setContentView(R.layout.listado_paises)
        val recyclerCodeCountry: RecyclerView = dialogCodeCountry.findViewById(R.id.recyclerCodeCountry)
        recyclerCodeCountry.layoutManager = LinearLayoutManager(applicationContext)
        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
        val searchView: SearchView = dialogCodeCountry.findViewById(R.id.action_search)
        // Takes the search configuration of this activity's own component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.maxWidth = Integer.MAX_VALUE

        // Tints the search view's close and magnifier icons white; their ids come from that
        // library's R class.
        searchView.findViewById<ImageView>(com.rm.rmswitch.R.id.search_close_btn).setColorFilter(Color.WHITE)
        searchView.findViewById<ImageView>(com.rm.rmswitch.R.id.search_mag_icon).setColorFilter(Color.WHITE)



        searchView.setOnClickListener { searchView.isIconified = false }
        // Both submit and each keystroke filter the list; returning false leaves the default
        // handling in place.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String): Boolean {
                adapterCountrys.getFilter().filter(query)

                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                adapterCountrys.getFilter().filter(newText)

                return false
            }

        })
        // The query listener reads adapterCountrys only when text changes. It is assigned here
        // before the dialog is shown, so the listener never sees it uninitialized.
        adapterCountrys = AdapterBusqueda(arrayPaises,this)
        recyclerCodeCountry.adapter = adapterCountrys
        // Keeps the keyboard hidden when the dialog opens, stretches the dialog to full width and
        // removes the window's own background.
        dialogCodeCountry.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialogCodeCountry.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialogCodeCountry.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogCodeCountry.show()
    }

    override fun onContactSelected(contact: Country?) {
        // A null selection is ignored, and the dialog stays open.
        if (contact != null) {
            dialogCodeCountry.dismiss()
            lblCode.text = contact.dialCode
            Picasso.get().load(contact.flag).into(lblCodeCountry)
            // Every number built afterwards, for validation or for SMS, uses this dial code;
            // Mexico's numbers take a "1" after it.
            paisSeleccionado = if (contact.dialCode == "+52") "+521" else contact.dialCode
        }

    }


    /**
     * Receives every CodigoApp posted on the default EventBus, and the code number selects the
     * reaction.
     */
    @Subscribe
    fun onEvent(event: CodigoApp) {
        Log.e("event",event.codigo.toString())
        when (event.codigo) {
            10 -> {
                lblTexto.setText("Ingresa el código que recibiste por mensaje de texto")
                txtCelular.inputType = InputType.TYPE_CLASS_NUMBER
                txtCelular.hint ="Código de confirmación"
                // The button text serves as the mode flag. After the first code 10 changes it
                // below, any later code 10 checks the typed SMS code instead of sending another
                // SMS.
                if (btnEnviarCodigo.text.toString()=="SIGUIENTE") {

                    verifyPhoneNumberWithCode(txtCelular.text.toString())
                    return

                }
                btnEnviarCodigo.text = "SIGUIENTE"
                lblEnviarAgain.visibility = View.VISIBLE
                // Code entry allows at most six characters.
                txtCelular.filters =  arrayOf<InputFilter>(InputFilter.LengthFilter(6))
                lblRegresar.visibility = View.VISIBLE
                // The number must be captured before the field is cleared below, because the same
                // field is reused for the code.
                numeroCelular = paisSeleccionado + txtCelular.text.toString().replace("-","")
                solicitarCodigo(paisSeleccionado + txtCelular.text.toString().replace("-",""))
                txtCelular.setText("")
                // Hides the country picker, so the prefix cannot change while a code is pending.
                lblCode.visibility=View.GONE
                lblCodeCountry.visibility=View.GONE
                txtCelular.error =null
            }
            7 -> {

                // Codes 7 and 8 only set an error on the field; no SMS is requested.
                txtCelular.setError("Número Registrado a un Pasajero");

            }
            8 -> {

                txtCelular.setError("Número Registrado Anteriormente");

            }
            9 -> {
                // Code 9 runs the second validation with the same number, and its answer comes
                // back here as another event.
                FuncionesRegistro().validarNumeroConductor(paisSeleccionado + txtCelular.text.toString().replace("-",""))


            }
            else -> {

            }
        }
    }

    override fun onDestroy() {
        // Unregistering stops EventBus from delivering events to this destroyed activity.
        EventBus.getDefault().unregister(this@EnviarNumCelular)
        super.onDestroy()
    }

    private fun solicitarCodigo(numero:String?){
        // A null number is ignored. The 60-second timeout bounds automatic SMS retrieval, and the
        // results go to mCallBacks bound to this activity.
        if(numero!=null) {
            Log.e("solicitarCodigo", "numero "+numero)
            PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(
                FirebaseAuth.getInstance()).setPhoneNumber(numero)
                .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                .setActivity(this) // Activity (for callback binding)
                .setCallbacks(mCallBacks).build() )

        }
    }


    private fun resendVerificationCode(phoneNumber: String?, token: ForceResendingToken?) {
        // Does nothing before the first onCodeSent, because the token is still null then.
        // Otherwise it repeats the request of solicitarCodigo with the token, so Firebase sends a
        // new SMS.
        if(phoneNumber!=null && token!=null) {
            Log.e("solicitarCodigo", "numero "+phoneNumber+"  desde resendVerificationCode ")
            PhoneAuthProvider.verifyPhoneNumber(
                PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                    .setPhoneNumber(phoneNumber) // Phone number to verify
                    .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                    .setActivity(this) // Activity (for callback binding)
                    .setCallbacks(mCallBacks) // OnVerificationStateChangedCallbacks
                    .setForceResendingToken(token)
                    .build()
            )

        }
    }


}
