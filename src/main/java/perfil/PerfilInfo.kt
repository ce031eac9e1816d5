/*
 * Shows the signed-in driver's email, phone and address, and lets the driver open dialogs to edit
 * the address or password. The labels are filled in when ConsultaFireBase.obtenerDriver answers
 * asynchronously with the Driver for the current Firebase user's uid; that same Driver is then
 * kept for the password dialog. If no user is signed in, no query runs and the labels keep their
 * layout text.
 */
package perfil

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.firebase.auth.FirebaseAuth

import consulta.ConsultaFireBase

import modelo.Driver

import mx.honeymustard.appzounydriver.R

import utilerias.MyCallback

class PerfilInfo : Fragment() {

    /**
     * Assigned only when obtenerDriver delivers a non-null Driver; until then the password icon
     * does nothing.
     */
    private lateinit var driver: Driver

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):
            View? {
        val view = inflater.inflate(R.layout.fragment_perfil_info, container, false)

        val lblEmail = view.findViewById<TextView>(R.id.lblEmail)
        val lblTelefono = view.findViewById<TextView>(R.id.lblTelefono)
        val lblDireccion = view.findViewById(R.id.lblDireccion) as TextView

        val imgDireccion = view.findViewById<ImageView>(R.id.imgDireccion)
        // The address dialog needs no loaded Driver, so this icon works even before the query
        // returns; the label itself is handed to FuncionesPerfil along with the activity.
        imgDireccion.setOnClickListener {
            FuncionesPerfil().mostrarDialogDireccion(activity, lblDireccion)
        }

        val imgPassword = view.findViewById<ImageView>(R.id.imgContrasena)
        imgPassword.setOnClickListener {
            // Reading a lateinit property before assignment throws
            // UninitializedPropertyAccessException, so the check is what keeps an early tap
            // harmless.
            if (::driver.isInitialized) FuncionesPerfil().cambiarPassword(activity, driver)
        }

        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            ConsultaFireBase().obtenerDriver(object: MyCallback{
                // The return value is not used here, so null is returned; a null driver_object
                // leaves the labels as they were.
                override fun onCallback(driver_object: Driver?): Driver? {
                    if(driver_object != null){
                        // The parameter is named driver_object so that this assignment reaches the
                        // fragment's property rather than a local.
                        driver = driver_object
                        lblEmail.text = driver.correo
                        lblTelefono.text = driver.celular
                        lblDireccion.text = driver.direccion
                    }
                    return null
                }
            }, user.uid)
        }
        return view
    }
}
