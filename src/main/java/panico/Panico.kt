/*
 * Shows a swipe-to-confirm panic dialog and, on confirmation, writes an alert document to
 * Firestore. mostrarDialogPanico builds the dialog and hands the trip id to registrarEmergencia
 * only when the swipe is confirmed. The alert combines the auth uid, a passenger id read from
 * Paper's default book, a server timestamp, the trip id and the last stored driver location, and
 * each run creates a new document. The outcome is reported to the user with a toast on the given
 * activity.
 */
package panico

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.shitij.goyal.slidebutton.SwipeButton
import io.paperdb.Paper
import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

class Panico {

        /**
         * With a null activity nothing is shown; with a null documentoViaje the dialog still
         * opens, but confirming only closes it.
         */
        fun mostrarDialogPanico(activity: FragmentActivity?, documentoViaje : String?) {
            Log.e("achis", "456")
            //No puede ser null, no podria existir el dialogo en si mismo
            if (activity != null) {
                Log.e("achis", "789")
                // The title feature is requested right after construction, because Android only
                // accepts window features before content is set.
                val dialog = Dialog(activity, android.R.style.Theme_Dialog)
                //quitar el titulo
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                // Define aquí tu diseño o XML
                dialog.setContentView(R.layout.layout_dialog_panico)

                val btnCancelar = dialog.findViewById<SwipeButton>(R.id.btnCancelar)
                // Only a completed swipe does anything; a cancelled swipe and a plain press are
                // ignored.
                btnCancelar.addOnSwipeCallback(object : SwipeButton.Swipe {
                    override fun onSwipeConfirm() {
                        // The dialog closes before the write starts, so the result toast appears
                        // over the activity rather than over the dialog.
                        dialog.dismiss()
                        documentoViaje?.let {
                            registrarEmergencia(it, activity)
                        }
                    }
                    override fun onSwipeCancel() {}
                    override fun onButtonPress() {}
                })

                //Mantener el teclado oculto
                dialog.window?.apply {
                    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                }

                dialog.window?.apply {
                    // Full screen width, with a height that wraps the layout.
                    setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }

                // A transparent window background means only the layout's own background is drawn.
                dialog.window?.let { window ->
                    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }


                dialog.show()
            }
        }

    /**
     * Internal rather than private, so other code in the module can register an alert without
     * going through the dialog.
     */
    internal fun registrarEmergencia(idViaje: String, activity: FragmentActivity) {
        val map = HashMap<String, Any?>()
        var firebaseAuth = FirebaseAuth.getInstance()
        var user = firebaseAuth.currentUser

        // Without a signed-in user the alert is still written, just with no "idConductor" key.
        if (user != null) {
            map.put("idConductor", user.uid)
        }
        // Paper can return null for a missing key, which is why the map allows null values.
        map.put("idPasajero", Paper.book().read<String>("idPasajero"))
        // The timestamp is filled in by the Firestore server at write time, not taken from the
        // device clock.
        map.put("fecha_registro", FieldValue.serverTimestamp())
        map.put("perfil", "Conductores")
        map.put("idViaje", idViaje)
        // Takes the coordinates held in CommonClass.lastlocationDriver at the moment of the call.
        map.put("coordenadas", GeoPoint(CommonClass.lastlocationDriver.latitude, CommonClass.lastlocationDriver.longitude))
        // document() with no id generates a fresh one, so repeated calls create separate alerts
        // instead of overwriting one.
        FirebaseFirestore.getInstance().collection(CommonClass().ALERTAS)
            .document()
            .set(map)
            .addOnSuccessListener(OnSuccessListener<Void> {
                Toast.makeText(activity, "Alerta registrada", Toast.LENGTH_SHORT).show()
            })
            .addOnFailureListener(OnFailureListener { e ->
                Log.e("achis", e.toString())
                // The longer duration gives the user time to read the retry message.
                Toast.makeText(activity, "No se pudo registrar la alerta, inténtalo de nuevo", Toast.LENGTH_LONG).show()
            })
    }
}
