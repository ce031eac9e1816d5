/*
 * Shows one vehicle's details, or lets the signed-in driver register a new one in Firestore. When
 * the intent carries an Auto under "auto", the fields are filled and locked and the save button is
 * hidden. Otherwise brand, model, color and year are chosen from dialogs, while the plate is
 * typed. Saving checks that all five fields are filled, then adds a document under the current
 * user's vehicles and closes the screen once the write succeeds. The model list depends on a brand
 * chosen first through a ListaMarca object that both click handlers share.
 */
package autos.informacion_auto

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.whiteelephant.monthpicker.MonthPickerDialog
import dmax.dialog.SpotsDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import modelo.Auto
import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

class InformacionVehiculo : AppCompatActivity() {
    /**
     * Year the picker opens on. Each pick overwrites it, so reopening the picker starts from the
     * last chosen year.
     */
    private var choosenYear = 2017
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_informacion_vehiculo)
        // This is null when no extra was passed, and that null selects the new-vehicle branch
        // below.
        val auto = intent.getSerializableExtra("auto") as Auto?

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        val txtColor = findViewById<View>(R.id.txtColor) as EditText
        val txtPlaca = findViewById<View>(R.id.txtPlaca) as EditText
        val txtMarca = findViewById<View>(R.id.txtMarca) as EditText
        val txtModelo = findViewById<View>(R.id.txtModelo) as EditText
        val txtAnio = findViewById<View>(R.id.txtAnio) as EditText
        val btnGuardarAuto = findViewById<View>(R.id.btnGuardarAuto) as Button

        val imbBack = findViewById<View>(R.id.imbBack)
        imbBack.setOnClickListener { finish() }

        if (auto != null) {
            // Existing vehicle: show its data read-only
            txtMarca.setText(auto.marca)
            txtAnio.setText("" + auto.anio)
            txtModelo.setText(auto.modelo)
            txtPlaca.setText(auto.placa)
            txtColor.setText(auto.color)
            txtColor.isFocusable = false
            txtMarca.isFocusable = false
            txtModelo.isFocusable = false
            txtPlaca.isFocusable = false
            txtAnio.isFocusable = false
            btnGuardarAuto.visibility = View.GONE
        } else {
            txtMarca.setText("")
            txtAnio.setText("")
            txtModelo.setText("")
            txtPlaca.setText("")
            txtColor.setText("")
            // These four fields take no keyboard focus but stay clickable, so a tap opens a picker
            // instead of the keyboard; txtPlaca is left focusable and is the only field typed by
            // hand.
            txtAnio.isFocusable = false
            txtAnio.isClickable = true
            btnGuardarAuto.visibility = View.VISIBLE
            txtMarca.isFocusable = false
            txtMarca.isClickable = true
            txtModelo.isFocusable = false
            txtModelo.isClickable = true
            txtColor.isFocusable = false
            txtColor.isClickable = true

            txtAnio.setOnClickListener { chooseYearOnly(txtAnio) }

            // A single instance serves both the brand and model handlers, so the model handler
            // reads the marca of the same object that obtenerListado was called on.
            val listaMarca = ListaMarca(applicationContext, this@InformacionVehiculo)
            txtMarca.setOnClickListener { listaMarca.obtenerListado(txtMarca, txtModelo) }
            txtModelo.setOnClickListener {
                // A model can only be picked once the brand field has text; if that text exists
                // but modelos is null, the tap silently does nothing.
                if (txtMarca.text.toString().length > 0) {
                    val modelos = listaMarca.marca.modelos
                    if (modelos != null) {
                        ListadoModelo().mostrarListadoModelo(
                                this@InformacionVehiculo,
                                modelos,
                                applicationContext,
                                txtModelo
                        )
                    }
                } else {
                    Toast.makeText(
                            applicationContext,
                            "Seleccióna Marca",
                            Toast.LENGTH_SHORT
                    ).show()
                }
            }
            txtColor.setOnClickListener {
                ListaColor().mostrarListadoColor(this@InformacionVehiculo, txtColor)
            }
        }
        // Keeps the plate text in upper case
        txtPlaca.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                    arg0: CharSequence,
                    arg1: Int,
                    arg2: Int,
                    arg3: Int
            ) {
            }

            override fun onTextChanged(
                    arg0: CharSequence,
                    arg1: Int,
                    arg2: Int,
                    arg3: Int
            ) {
            }

            // Calling setText here fires this watcher again, and the inequality check ends that
            // second pass because the text is then already upper case. setSelection puts the caret
            // back at the end, since setText would otherwise move it.
            override fun afterTextChanged(et: Editable) {
                val s = et.toString()
                if (s != s.toUpperCase(Locale.ROOT)) {
                    txtPlaca.setText(s.toUpperCase(Locale.ROOT))
                    txtPlaca.setSelection(txtPlaca.length())
                }
            }
        })

        // The button is hidden for an existing vehicle, so only the new-vehicle path can reach
        // this save.
        btnGuardarAuto.setOnClickListener {
            if (validar(txtMarca, txtModelo, txtAnio, txtPlaca, txtColor)) {
                registrarAuto(
                        txtMarca, txtModelo, txtAnio, txtPlaca,
                        txtColor
                )
            }
        }
    }


    private fun validar(
            txtMarca: EditText,
            txtModelo: EditText,
            txtAnio: EditText,
            txtPlaca: EditText,
            txtColor: EditText
    ): Boolean {
        // The loop never returns early, so every empty field gets its error marker in one pass and
        // earlier errors are cleared on fields now filled. Text made only of spaces counts as
        // filled.
        var aux = true
        val array = arrayOf(txtMarca, txtModelo, txtAnio, txtPlaca, txtColor)
        for (editText in array) {
            if (editText.text.toString().length == 0) {
                editText.error = "Campo necesario"
                aux = false
            } else {
                editText.error = null
            }
        }
        return aux
    }

    private fun chooseYearOnly(txtAnio: EditText) {
        // Formats the current date down to its year and parses it, giving the anchor for the
        // allowed range.
        val df = SimpleDateFormat("yyyy")
        val currentDateandTime = df.format(Date())
        Log.e("currentDateandTime", currentDateandTime)
        val currentYears = currentDateandTime.toInt()
        val builder = MonthPickerDialog.Builder(this, MonthPickerDialog.OnDateSetListener { selectedMonth, selectedYear ->
            txtAnio.setText("" + selectedYear)
            choosenYear = selectedYear
        }, choosenYear, Calendar.JANUARY)
                .showYearOnly()
                .setTitle("Año del Vehículo")
                .setYearRange(currentYears - 8, currentYears + 1)

        builder.build().show()
    }

    private fun registrarAuto(
            txtMarca: EditText,
            txtModelo: EditText,
            txtAnio: EditText,
            txtPlaca: EditText,
            txtColor: EditText
    ) {
        val pd = SpotsDialog(this)
        pd.show()
        pd.setMessage("Espere un momento...")
        // These keys are the field names stored in the Firestore document.
        val dataMap: MutableMap<String, Any> = HashMap()
        dataMap["color"] = txtColor.text.toString()
        dataMap["marca"] = txtMarca.text.toString()
        dataMap["modelo"] = txtModelo.text.toString()
        // txtAnio is only filled by the year picker with a number, and validar has already
        // rejected empty text, so this parse receives digits.
        dataMap["anio"] = txtAnio.text.toString().toInt()
        dataMap["placa"] = txtPlaca.text.toString()
        // A newly added vehicle is stored as not the default one.
        dataMap["predeterminado"] = false
        // This is a placeholder that the Firestore server replaces with its own time when it
        // applies the write.
        dataMap["fecha_registro"] = FieldValue.serverTimestamp()
        val currentUser = FirebaseAuth.getInstance().currentUser
        // The document goes into the AUTOS subcollection under the user's uid in CONDUCTORES, and
        // add() generates the document ID. With no signed-in user no write is attempted.
        if (currentUser != null) {
            FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES)
                    .document(currentUser.uid)
                    .collection(CommonClass().AUTOS).add(dataMap)
                    .addOnSuccessListener {
                        Log.d("Tag", "DocumentSnapshot written with ID: ${it.id}")
                        // The screen closes only after the write succeeds; on failure it stays
                        // open and the driver is told.
                        finish()
                        pd.dismiss()
                    }
                    .addOnFailureListener { e ->
                        Log.w("Tag", "Error adding document", e)
                        pd.dismiss()
                        Toast.makeText(applicationContext, "No se pudo guardar el vehículo, intenta de nuevo", Toast.LENGTH_SHORT).show()
                    }
        }
    }

}
