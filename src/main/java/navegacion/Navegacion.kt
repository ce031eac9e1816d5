/*
 * Lets the signed-in user pick a navigation option: tapping lblGoogleMaps stores 1 and tapping
 * lblWaze stores 2 in the "navegador" field of their Firestore document. onCreate wires the two
 * labels and the back button first, then calls informacionConductor to read the stored value and
 * place the check mark. Both the tap handlers and the read mark a label by setting icn_check as
 * its right drawable and clearing the other label's drawables. The user's auth uid is the key for
 * both the read and the write.
 */
package navegacion

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import consulta.ConsultaFireBase
import modelo.Driver
import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass
import utilerias.MyCallback

class Navegacion : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navegacion)

        //Mantener la pantalla encendida
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Looked up after setContentView, because findViewById searches the layout that call
        // inflated.
        val lblWaze = this.findViewById<TextView>(R.id.lblWaze)
        val lblGoogleMaps = this.findViewById<TextView>(R.id.lblGoogleMaps)
        val imbBack = this.findViewById<View>(R.id.imbBack)

        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        // The check mark moves before the write is confirmed, so the screen shows the new choice
        // even while the update is pending.
        lblGoogleMaps.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                lblGoogleMaps.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_check, 0)
                lblWaze.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

                establecerNavegacion(1)
            }
        })

        // Same as the lblGoogleMaps handler with the roles swapped, storing 2 instead of 1.
        lblWaze.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                lblWaze.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_check, 0)
                lblGoogleMaps.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

                establecerNavegacion(2)
            }
        })

        imbBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
        // Runs once the listeners are in place, to show the choice already saved for this user
        // when the screen opens.
        informacionConductor(lblWaze, lblGoogleMaps)
    }

    /**
     * With no signed-in user nothing is queried and both labels keep the drawables from the
     * layout.
     */
    private fun informacionConductor(lblWaze: TextView, lblGoogleMaps: TextView) {
        val firebaseAuth = FirebaseAuth.getInstance()
        val user = firebaseAuth.currentUser

        if (user !=null){

            val callback = object: MyCallback {
                override fun onCallback(driver: Driver?): Driver? {
                    if (driver != null) {
                        // navegador 1 checks lblGoogleMaps, 2 checks lblWaze and 0 clears both;
                        // any other value, like a null driver, leaves the labels as they are.
                        when(driver.navegador){
                            1 -> {
                                lblGoogleMaps.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_check, 0)
                                lblWaze.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                            }
                            2 -> {
                                lblWaze.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_check, 0)
                                lblGoogleMaps.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                            }
                            0 -> {
                                lblGoogleMaps.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                                lblWaze.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                            }

                        }

                    }
                    // Nothing here uses the callback's return value, so null is returned.
                    return null
                }
            }
            ConsultaFireBase().obtenerDriver(callback, user.uid)
        }
    }

    /**
     * Does nothing without a signed-in user; only the success of the write is reported to the
     * user.
     */
    private fun establecerNavegacion(navegador: Int) {
        val firebaseAuth = FirebaseAuth.getInstance()
        val user = firebaseAuth.currentUser

        if (user != null){

            val map = HashMap<String, Any>()
            map.put("navegador", navegador)
            // update() changes only the "navegador" key and leaves the document's other fields as
            // they are; under Firestore's update rules it fails if no document exists for this
            // uid.
            FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES).document(user.uid).update(map)
                .addOnSuccessListener(OnSuccessListener {
                    Toast.makeText(applicationContext, "Navegador Actualizado", Toast.LENGTH_SHORT)
                        .show()
                })
        }
    }

}
