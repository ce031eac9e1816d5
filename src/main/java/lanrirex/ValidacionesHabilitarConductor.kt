/*
 * Switches a driver between online and offline from a switch on the drawer screen. datosConductor
 * shows a progress dialog and loads the Driver. Turning on passes through the default-car and
 * document checks, then a one-hour wait after the driver's last cancellation, and ends by writing
 * the driver's record in the active-drivers collection. Turning off deletes that record. Most
 * failures set the switch back to the state the driver is actually in. After a successful write or
 * delete made with a context, the map style and an onLine flag in shared preferences are updated
 * to match.
 */
package lanrirex

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.widget.Toast
import cajon.CajonActivity
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.rm.rmswitch.RMSwitch
import consulta.ConsultaFireBase
import dmax.dialog.SpotsDialog
import java.util.Date
import java.util.concurrent.TimeUnit
import privino.MapaConductor
import modelo.Driver
import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass
import pantallas.ConductorDeshabilitado
import utilerias.MyCallback
import utilerias.MyToast

class ValidacionesHabilitarConductor(
    var applicationContext: Context,
    var switchActivo: RMSwitch,
    private var cajonActivity: CajonActivity
) {
    /**
     * Created by datosConductor and dismissed at the end of the branches that follow, so
     * datosConductor must run before validarAutoPredeterminado or eliminarConductorDisponible, or
     * reading the unset lateinit field throws.
     */
    lateinit var dialog: AlertDialog

    fun datosConductor(habilitar: Boolean) {
        dialog = SpotsDialog(cajonActivity)
        dialog.show()
        dialog.setMessage("Espere un momento...")
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            ConsultaFireBase().obtenerDriver(object : MyCallback {
                override fun onCallback(objeto: Driver?): Driver? {
                    if (objeto != null) {
                        // true runs the enable checks and false takes the driver offline. With no
                        // signed-in user nothing follows the progress dialog; with no Driver
                        // returned it closes and the switch turns off.
                        if (habilitar) {
                            validarAutoPredeterminado(objeto)
                        } else {
                            eliminarConductorDisponible(applicationContext)
                        }
                    } else {
                        dialog.dismiss()
                        switchActivo.setChecked(false)
                        Toast.makeText(applicationContext, "No se encontró al conductor", Toast.LENGTH_SHORT).show()
                    }
                    // Returning the driver keeps obtenerDriver from calling back again with null
                    return objeto
                }
            }, user.uid)
        }
    }

    fun validarAutoPredeterminado(driver: Driver) {
        val autoPredeterminado = driver.auto_predeterminado
        if (autoPredeterminado != null) {
            // Enabling needs all four: personal documents, car documents, a profile photo and a
            // default car id longer than five characters; any miss turns the switch off and opens
            // PantallaFaltaDocumentos, which names what is missing.
            if (driver.zenrania && driver.documentos_auto && driver.foto_perfil != null && autoPredeterminado.length > 5) {
                validarHoraCancelacion()
            } else {
                dialog.dismiss()
                switchActivo.setChecked(false)
                PantallaFaltaDocumentos().mostrarDocumentosFaltantes(cajonActivity, driver)
            }
        } else {
            // A null default car skips the missing-items dialog and only shows a toast.
            switchActivo.setChecked(false)
            Toast.makeText(applicationContext, "Selecciona un auto como predeterminado", Toast.LENGTH_SHORT)
                .show()
            dialog.dismiss()
        }
    }

    private fun validarHoraCancelacion() {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            // The driver document is read again from the CONDUCTORES collection, and that copy,
            // not the Driver checked above, supplies horaCancelacion and the gender written when
            // going online.
            FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES).document(user.uid).get()
                .addOnSuccessListener { documentSnapshot ->
                    val driver = documentSnapshot.toObject(Driver::class.java)
                    if (driver != null) {
                        val fechaFinal = Timestamp.now().toDate()
                        val fechaInicial = driver.horaCancelacion
                        // No recorded cancellation means no waiting period.
                        if (fechaInicial != null) {
                            getDiferencia(fechaInicial,
                                fechaFinal,
                                driver,
                                applicationContext,
                                switchActivo)
                        } else {
                            Log.e("habilito", "1")
                            habilitarConductorActivo(applicationContext, driver)
                        }
                    } else {
                        dialog.dismiss()
                        switchActivo.setChecked(false)
                        Toast.makeText(applicationContext, "No se encontró al conductor", Toast.LENGTH_SHORT).show()
                    }
                }
                .addOnFailureListener { e ->
                    dialog.dismiss()
                    switchActivo.setChecked(false)
                    Toast.makeText(applicationContext, "Error $e", Toast.LENGTH_SHORT).show()
                }
        }
    }

    private fun getDiferencia(
        fechaInicial: Date,
        fechaFinal: Date,
        driver: Driver,
        applicationContext: Context,
        switchActivo: RMSwitch
    ) {
        //milliseconds
        val different = fechaFinal.time - fechaInicial.time
        // TimeUnit truncates, so a cancellation 20 min 30 s ago gives 1,230,000 ms, 0 hours and 20
        // minutes.
        val diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(different)
        val diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(different)
        val diffInHours = TimeUnit.MILLISECONDS.toHours(different)
        val diffInDays = TimeUnit.MILLISECONDS.toDays(different)
        Log.e("diffInSeconds", diffInSeconds.toString())
        Log.e("diffInMinutes", diffInMinutes.toString())
        Log.e("diffInHours", diffInHours.toString())
        Log.e("diffInDays", diffInDays.toString())
        // Under one full hour the driver stays offline: the active record is deleted with a null
        // context, so that delete touches neither map, preferences nor switch, and the dialog
        // shows 60 minus the elapsed minutes, 40 in the example above. A cancellation time in the
        // future gives a negative difference and also counts as under an hour.
        if (diffInHours < 1) {
            eliminarConductorDisponible(null)
            switchActivo.setChecked(false)
            ConductorDeshabilitado().mostrarDialogDeshabilitado(60 - diffInMinutes, cajonActivity)
            dialog.dismiss()
        } else {
            habilitarConductorActivo(applicationContext, driver)
        }
    }

    private fun habilitarConductorActivo(applicationContext: Context, driver: Driver) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            // The position is stored as a [latitude, longitude] list from the last location held
            // in CommonClass, and idViaje is written as an explicit null.
            val latitudeLongitude = ArrayList<Double>()
            latitudeLongitude.add(CommonClass.lastlocationDriver.latitude)
            latitudeLongitude.add(CommonClass.lastlocationDriver.longitude)
            val data = hashMapOf(
                "l" to latitudeLongitude,
                "g" to "CHAMFLE",
                "genero" to driver.sexo,
                "idViaje" to null
            )
            // set replaces the whole document keyed by the user's uid, so going online again
            // overwrites any earlier record.
            FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORESACTIVOS).document(user.uid).set(data)
                .addOnSuccessListener {
                    dialog.dismiss()
                    // A null style gives the map its default look while online; going offline
                    // loads the estilomapa style instead.
                    MapaConductor.gmap.setMapStyle(null)
                    if (applicationContext != null) {
                        sharedOnline(applicationContext, true)
                        MyToast.show(applicationContext, "ONLINE", R.drawable.combined_shape)
                    }
                    Log.e("INSERT", "DocumentSnapshot successfully written!")
                }
                .addOnFailureListener { e ->
                    dialog.dismiss()
                    Toast.makeText(applicationContext, "Error1 $e", Toast.LENGTH_SHORT).show()
                    switchActivo.setChecked(false)
                    Log.e("INSERT", "Error writing document", e)
                }
        }
    }

    fun eliminarConductorDisponible(applicationContext: Context?) {
        Log.e("ELIMINADI", "VAMOS A BORRAR")
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            // With a null context, as when called from getDiferencia, success skips map style,
            // toast and preference, and failure leaves the switch as it is.
            FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORESACTIVOS).document(user.uid).delete()
                .addOnSuccessListener {
                    dialog.dismiss()
                    Log.e("ELIMINADI", "DocumentSnapshot successfully deleted! 5")
                    if (applicationContext != null) {
                        MapaConductor.gmap.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(applicationContext, R.raw.estilomapa)
                        )
                        MyToast.show(applicationContext, "OFFLINE", R.drawable.combined_shape_off)
                        sharedOnline(applicationContext, false)
                    }
                }
                .addOnFailureListener { e ->
                    dialog.dismiss()
                    Log.e("ELIMINADI", "Error deleting document", e)
                    // The driver is still listed as available, so the switch shows it again
                    if (applicationContext != null) {
                        switchActivo.setChecked(true)
                        Toast.makeText(applicationContext, "Error al desconectar $e", Toast.LENGTH_SHORT).show()
                    }
                }
        }
    }

    private fun sharedOnline(applicationContext: Context, b: Boolean) {
        // The flag is kept under key onLine in the private infoDriver preferences; apply updates
        // memory at once and writes to disk in the background.
        val preferences = applicationContext.getSharedPreferences("infoDriver", Activity.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putBoolean("onLine", b)
        editor.apply()
        Log.e("Guardado", "infoDriver $b")
    }
}
