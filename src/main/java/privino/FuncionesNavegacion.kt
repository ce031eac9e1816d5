/*
 * Sends the driver to the current trip's point in an external navigation app, or asks which app to
 * use. navegar reads the driver's navegador value. It then either shows the menu dialog or passes
 * one trip coordinate to abrirGoogleMaps or abrirWaze. Each of those opens its app when the
 * package is installed, and opens the app's store page through Utilerias otherwise. A menu choice
 * is only saved to Firestore by establecerNavegacion and opens no app by itself.
 */
package privino

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import modelo.Driver
import modelo.Viaje

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

import utilerias.Utilerias

class FuncionesNavegacion {
    /**
     * Does nothing unless activity, trip and driver are all non-null. navegador 0 shows the menu,
     * 1 opens Google Maps, 2 opens Waze, and any other value does nothing.
     */
    fun navegar(activity: Activity?, viaje: Viaje?, driver: Driver?) {
        activity?.let {act ->
            driver?.let {d ->
                viaje?.let { v ->
                    Log.e("nave",""+d.navegador)
                    if (d.navegador == 0){//0
                        mostrarMenuNavegacion(act)
                    }else if(d.navegador == 1){
                        Log.e("nave","")
                        // A status of "En Curso" means the trip is under way, so the target is the
                        // passenger's destination; any other status targets the pickup origin.
                        if (v.status == "En Curso") {
                            Log.e("nave","em curs")
                            abrirGoogleMaps(act, v.coordenadasDestinoPasajero.latitude, v.coordenadasDestinoPasajero.longitude)//GOOGLE MAPS
                        }else{
                            Log.e("nave","no curs")
                            abrirGoogleMaps(act, v.coordenadasOrigenPasajero.latitude, v.coordenadasOrigenPasajero.longitude)//GOOGLE MAPS
                        }
                    }else if (d.navegador == 2){
                        if (v.status == "En Curso") {
                            abrirWaze(act, v.coordenadasDestinoPasajero.latitude, v.coordenadasDestinoPasajero.longitude)//WAZE
                        }else{
                            abrirWaze(act, v.coordenadasOrigenPasajero.latitude, v.coordenadasOrigenPasajero.longitude)//WAZE
                        }
                    }
                }
            }
        }
    }

    private fun abrirWaze(activity: Activity, lat: Double, lng: Double) {
        if (activity.let { Utilerias().isPackageExisted("com.waze", it) }) {
            val uri = "waze://?ll=" + lat + "," + lng + "&navigate=yes"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            activity.startActivity(intent)
        }else{
            activity.let {
                Utilerias().abrirplayStore(it, "com.waze")
            }
        }
    }

    private fun abrirGoogleMaps(activity: Activity, lat: Double, lng: Double) {
        if (activity.let { Utilerias().isPackageExisted("com.google.android.apps.maps", it) }) {
            Log.e("coord",""+lat+" "+lng)
            val uri = "google.navigation:q=" + lat + "," + lng
            // The launch intent keeps its explicit target, so after its action is switched to
            // ACTION_VIEW and the google.navigation URI is set, the request goes to that app and
            // no other handler of the URI; 19.5, -99.1 gives "google.navigation:q=19.5,-99.1".
            val intent = activity.packageManager.getLaunchIntentForPackage("com.google.android.apps.maps")
            intent?.action = Intent.ACTION_VIEW
            activity.startActivity(intent?.setData(Uri.parse(uri)))
        }else{
            activity.let {
                Utilerias().abrirplayStore(it, "com.google.android.apps.maps")
            }
        }
    }

    private fun mostrarMenuNavegacion(activity: Activity){
        // Builds a title-less choice dialog from layout_menu_navegacion. Every option dismisses it
        // first, and only the two app options go on to save a choice.
        val dialog = Dialog(activity, android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_menu_navegacion)
        val lblGoogleMaps = dialog.findViewById<TextView>(R.id.lblGoogleMaps)
        val lblWaze = dialog.findViewById<TextView>(R.id.lblWaze)
        val lblCancelar = dialog.findViewById<TextView>(R.id.lblCancelar)

        lblCancelar.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })

        lblGoogleMaps.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                // 1 here and 2 below must match the Google Maps and Waze branches in navegar,
                // which read the same stored number.
                establecerNavegacion(1)
            }

        })

        lblWaze.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                establecerNavegacion(2)
            }

        })

        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Writes only the navegador field of the signed-in driver's document, keyed by uid, in the
     * CommonClass().CONDUCTORES collection. With no signed-in user nothing is written. A Firestore
     * update fails if the document is missing, and only success is logged.
     */
    private fun establecerNavegacion(navegador: Int){
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser

        user?.let{
            val map = HashMap<String, Any>()
                map.put("navegador",navegador)
                FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES).document(it.uid).update(map)
                .addOnSuccessListener(object: OnSuccessListener<Void>{
                    override fun onSuccess(p0: Void?) {
                        Log.e("Navegador","Actualizado")
                    }
                })
        }
    }
}
