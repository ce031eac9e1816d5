/*
 * Screen showing the signed-in driver's account data: masked card number, bank and CLABE. On
 * creation it locks portrait orientation and wires the back and edit buttons. It then asks
 * ConsultaFireBase for the driver whose document id is the auth uid and fills the labels when that
 * read returns. Each edit button opens a FuncionesCuenta dialog that receives the matching label.
 */
package cuenta

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth

import consulta.ConsultaFireBase

import modelo.Driver

import mx.honeymustard.appzounydriver.R

import utilerias.MyCallback

class Cuenta : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cuenta)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)
        setupUI()
    }

    private fun setupUI() {
        findViewById<ImageView>(R.id.imbBack).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                finish()
            }
        })

        var lblCuenta = findViewById<TextView>(R.id.lblCuenta)
        var lblBanco = findViewById<TextView>(R.id.lblBanco)
        var lblClaveInterBancaria = findViewById<TextView>(R.id.lblClaveInterBancaria)

        // The read is asynchronous, so the labels keep whatever they already show until Firestore
        // answers.
        informacionConductor(lblCuenta,lblBanco)

        findViewById<ImageView>(R.id.imgClabe).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                FuncionesCuenta().mostrarClabeInterBancaria(this@Cuenta, lblClaveInterBancaria)
            }
        })

        findViewById<ImageView>(R.id.imgEditarTarjeta).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                FuncionesCuenta().mostrarDialogEditarTarjeta(this@Cuenta, lblCuenta)
            }
        })

        findViewById<ImageView>(R.id.imgBanco).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                FuncionesCuenta().mostrarListadoBancos(this@Cuenta, lblBanco)
            }
        })
    }

    private fun informacionConductor(lblCuenta: TextView, lblBanco: TextView) {
        var auth = FirebaseAuth.getInstance()
        var currentUser = auth.currentUser
        // Without a signed-in user, nothing is loaded.
        if (currentUser != null) {
                ConsultaFireBase().obtenerDriver(object : MyCallback {
                    override fun onCallback(value: Driver?): Driver? {
                        if (value != null) {
                            var tarjeta = value.tarjeta
                            if(tarjeta != null){
                                // Keeps only what follows the first 12 characters.
                                // "1234567890123456" becomes "**** **** **** 3456", exactly 12
                                // characters leave just the mask, and fewer than 12 show an empty
                                // label.
                                tarjeta = if(tarjeta.length >= 12){
                                    "**** **** **** " + tarjeta.substring(12, tarjeta.length)
                                }else{
                                    ""
                                }

                                lblCuenta.setText(tarjeta)
                            }

                            var banco = value.banco
                            if(banco != null) {
                                lblBanco.setText(banco)
                            }

                            var clabe = value.clabe
                            if(clabe != null) {
                                // Looked up again here because only the card and bank labels are
                                // passed into this method.
                                var lblClaveInterBancaria = findViewById<TextView>(R.id.lblClaveInterBancaria)
                                lblClaveInterBancaria.setText(clabe)
                            }

                        }
                        // Returning null makes ConsultaFireBase call this again with null, which
                        // the value check above ignores.
                        return null
                    }
                }, currentUser.uid)
            }
        }
}
