/*
 * Runs the driver's trip cancellation as a chain of dialogs that ends in a Firestore write.
 * preguntarCancelar shows a swipe-to-confirm dialog; confirming opens
 * mostrarDialogGuardarCancelacion, which demands a non-empty reason before calling
 * guardarMotivoCancelacion. That method updates the trip document with status, server timestamp,
 * reason, radius flag, coordinates and "Conductor" as canceller, and on success posts a CodigoApp
 * with code 4 on the default EventBus. mostrarDialogCancelar is a separate notice whose text
 * depends on who cancelled. The class keeps no state; each dialog's listeners capture the
 * arguments they need.
 */
package telrodor

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.shitij.goyal.slidebutton.SwipeButton
import android.util.Log
import modelo.CodigoApp
import modelo.Rider
import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass
import org.greenrobot.eventbus.EventBus

class CancelarViaje {

    /**
     * A null activity shows nothing; otherwise the text is chosen from cancelo and the only button
     * just closes the dialog.
     */
    fun mostrarDialogCancelar(activity: FragmentActivity?, cancelo: String?) {
        if (activity != null) {
            val dialog: Dialog = Dialog(activity, android.R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.layout_dialog_mensaje_cancelacion)
            val lblGoogleMaps: TextView = dialog.findViewById(R.id.lblGoogleMaps)
            val button: Button = dialog.findViewById(R.id.btnAceptar)



            /*Se cancelo el viaje*/
            if (cancelo != null) {
                // The comparison is exact and case-sensitive, so any other non-null value, such as
                // "conductor", gets the passenger message.
                if (cancelo == "Conductor")
                    lblGoogleMaps.text = "Has cancelado el viaje "
                else
                    lblGoogleMaps.text = "El pasajero canceló el viaje"
            } else
                lblGoogleMaps.text = "El viaje ha sido Cancelado"


            button.setOnClickListener(object : View.OnClickListener {

                override fun onClick(p0: View) {
                    dialog.dismiss()
                }
            })
            // This window setup is repeated in each dialog: keyboard hidden, full width with
            // wrapped height, and the default dialog background replaced by a transparent one.
            dialog.getWindow()?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            );
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            );
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
            dialog.show()
        }
    }


    /**
     * Returns without showing anything unless rider, idViaje and activity are all non-null;
     * finDentroRadio and origen are only passed along to the next dialog.
     */
    fun preguntarCancelar(
        activity: FragmentActivity?,
        idViaje: String?,
        rider: Rider?,
        finDentroRadio: Boolean,
        origen: LatLng
    ) {

        if (rider != null && idViaje != null) {
            if (activity != null) {


                val dialog: Dialog = Dialog(activity, android.R.style.Theme_Dialog)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.layout_dialog_cancelar)
                val btnCancelar: SwipeButton = dialog.findViewById(R.id.btnCancelar)
                btnCancelar.addOnSwipeCallback(object : SwipeButton.Swipe {
                    override fun onButtonPress() {

                    }

                    override fun onSwipeCancel() {
                    }

                    // The swipe dialog is closed before the reason dialog opens, so the two never
                    // stack.
                    override fun onSwipeConfirm() {
                        dialog.dismiss()
                        // The token is read when the swipe is confirmed, not when the dialog is
                        // built; if it is null the flow stops here and nothing is saved.
                        val tokenEnviar = rider.token
                        if (tokenEnviar != null)
                            mostrarDialogGuardarCancelacion(
                                activity,
                                idViaje,
                                tokenEnviar,
                                finDentroRadio,
                                origen
                            )
                    }

                })
                dialog.getWindow()?.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                );
                dialog.window?.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                );
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
                dialog.show()
            }

        }

    }

    /**
     * Takes a plain Activity, so it can be called from any activity and not only from the swipe
     * dialog's path.
     */
    internal fun mostrarDialogGuardarCancelacion(
        activity: Activity,
        idViaje: String,
        tokenRider: String,
        finDentroRadio: Boolean,
        origen: LatLng
    ) {
        val dialog: Dialog = Dialog(activity, android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_dialog_guardar_cancelacion)
        val btnGuardar: Button = dialog.findViewById(R.id.btnGuardarCancelacion)
        val txtMotivo: TextView = dialog.findViewById(R.id.txtMotivoCancelar)
        btnGuardar.setOnClickListener(object : View.OnClickListener {

            override fun onClick(p0: View) {
                // Only the length is checked, so any non-empty text, including spaces alone, is
                // accepted; empty text keeps the dialog open with an error on the field.
                if (txtMotivo.text.toString().length > 0) {
                    txtMotivo.error = null
                    dialog.dismiss()
                    guardarMotivoCancelacion(
                        txtMotivo.text.toString(),
                        idViaje,
                        tokenRider,
                        finDentroRadio,
                        origen
                    )


                } else txtMotivo.error = "Campo obligatorio"

            }
        })

        dialog.getWindow()?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        );
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));

        dialog.show()

    }

    private fun guardarMotivoCancelacion(
        motivo: String?,
        idViaje: String,
        tokenRider: String,
        finDentroRadio: Boolean,
        origen: LatLng
    ) {
        // Only these fields of the trip document change; Firestore's update requires the document
        // to already exist.
        val map: HashMap<String?, Any?> = HashMap()
        map.put("status", "Cancelado")
        // The server fills in this timestamp when it applies the write, so the device clock plays
        // no part.
        map.put("horaCancelacion", FieldValue.serverTimestamp())
        map.put("motivoCancelacion", motivo.toString())
        map.put("finDentroRadio", finDentroRadio)
        // The LatLng is converted to a Firestore GeoPoint so it is stored as a geographic value.
        map.put("coordenadaCancelacion", GeoPoint(origen.latitude,origen.longitude))
        map.put("cancelo", "Conductor")


        FirebaseFirestore
            .getInstance()
            .collection(CommonClass().VIAJES)
            .document(idViaje)
            .update(map)
            .addOnSuccessListener(object : OnSuccessListener<Void> {
                override fun onSuccess(p0: Void?) {

                    Log.e("Token", "Token Actualizado")
                    val codigoApp = CodigoApp()
                    // Subscribers to CodigoApp on the default bus receive this code once the
                    // cancellation is saved.
                    codigoApp.codigo = 4
                    EventBus.getDefault().post(codigoApp)

                }
            })

    }
}
