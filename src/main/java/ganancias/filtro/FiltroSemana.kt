/*
 * Lets a signed-in user pick a year and lists that year's weekly earnings, read live from
 * Firestore. onCreate loads the current year, and each year picked in the dialog calls
 * obtenerListadoIndice again. That call first removes the previous snapshot listener, so only one
 * year is watched at a time. Each snapshot rebuilds the rows in a new AdapterListadoSemana.
 * Tapping a row posts a sticky CodigoApp with that week's id on EventBus and closes the screen.
 */
package ganancias.filtro

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cajon.ClickListenerMenu

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.whiteelephant.monthpicker.MonthPickerDialog

import ganancias.Ganancia

import java.util.Calendar
import java.util.TimeZone

import modelo.CodigoApp

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

import org.greenrobot.eventbus.EventBus

class FiltroSemana : AppCompatActivity() {

    private lateinit var btnSelectFecha: Button
    var listenerRegistration: ListenerRegistration? = null
    private lateinit var recyclerSemanas:RecyclerView
    /**
     * This is the year the picker dialog opens on. It stays 2020 until the user picks a year,
     * whatever the current year shown at start.
     */
    private var choosenYear = 2020

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filtro_semana)

        btnSelectFecha = findViewById(R.id.btnSelectFecha)
        btnSelectFecha.setOnClickListener { chooseYearOnly() }

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

        // get a calendar instance
        val calendar = Calendar.getInstance(TimeZone.getDefault())

        // The label and the first query both use the device's current year, so they agree on
        // launch.
        btnSelectFecha.text = "Año: " + calendar.get(Calendar.YEAR)
        Log.e("year", calendar.get(Calendar.YEAR).toString())

        val imbBack:ImageView = findViewById(R.id.imbBack)
        imbBack.setOnClickListener {
            finish()
        }

        recyclerSemanas = findViewById(R.id.recyclerSemanas);
        recyclerSemanas.setLayoutManager(
            LinearLayoutManager(
                getApplicationContext(),
                LinearLayoutManager.VERTICAL,
                false
            )
        )
        obtenerListadoIndice(calendar.get(Calendar.YEAR).toString())
    }

    private fun chooseYearOnly() {
        MonthPickerDialog.Builder(
            this,
            MonthPickerDialog.OnDateSetListener { selectedMonth, selectedYear ->
                choosenYear = selectedYear
                // Picking a year updates the label and queries again, which moves the listener to
                // the new year's document.
                btnSelectFecha.text = "Año: " + selectedYear

                obtenerListadoIndice(selectedYear.toString())
            }, choosenYear, Calendar.JANUARY
        )
            .showYearOnly()
            .setYearRange(2020, 2030)
        .build()
        .show()
    }

    /**
     * Listens to document anio under the user's uid in the CommonClass().CONDUCTORES collection,
     * inside GananciaSemanal_Indices. Each field of that document holds one week. Nothing happens
     * when no user is signed in. A failed listen is only logged and the rows already shown stay. A
     * missing document, or one without fields, clears the list by removing the adapter.
     */
    private fun obtenerListadoIndice(anio:String){

        val auth = FirebaseAuth.getInstance()
        val firebaseUser = auth.currentUser

        if (firebaseUser != null) {

            val listado:ArrayList<Ganancia> = ArrayList()

            val db = FirebaseFirestore.getInstance()
            val docData = db.collection(CommonClass().CONDUCTORES)

            // stop listening to the previously selected year
            listenerRegistration?.remove()
            listenerRegistration = docData.document(firebaseUser.uid)
                .collection("GananciaSemanal_Indices").document(anio)
                .addSnapshotListener { snapshot, e ->
                    if (e != null) {
                        Log.e("", "Listen failed!", e)
                        return@addSnapshotListener
                    }

                    if (snapshot != null) {

                        val listaDocs = snapshot.data
                        if(listaDocs!=null) {
                            // each snapshot carries the whole index, so rebuild the list
                            listado.clear()
                            listaDocs.forEach {

                                val ganancia = Ganancia()

                                // Each field value must be a map with id_ganancia as a String,
                                // semana as a Long and both dates as Timestamps. Any other type
                                // makes the cast throw inside the listener.
                                val hashMap: HashMap<String, Any> =
                                    it.value as HashMap<String, Any>

                                ganancia.id_ganancia = (hashMap.get("id_ganancia") as String)
                                ganancia.semana = (hashMap.get("semana") as Long).toInt()
                                Log.e("mamamama",
                                    hashMap.get("total").toString()
                                )
                                // Going through toString accepts totals stored as whole or decimal
                                // numbers: a Long 1500 becomes "1500" and then 1500.0.
                                ganancia.total = hashMap.get("total").toString().toDouble()
                                ganancia.fechaInicio = (hashMap.get("fechaInicio") as Timestamp).toDate()
                                ganancia.fechaFin = (hashMap.get("fechaFin") as Timestamp).toDate()

                                listado.add(ganancia)

                            }

                            // Each snapshot gets a new adapter over the same cleared and refilled
                            // list. Position indexes that same list, so it matches the row that
                            // was tapped.
                            val adapter = AdapterListadoSemana(listado, object : ClickListenerMenu {
                                override fun onClick(vista: View, position: Int) {
                                    val codigoApp = CodigoApp()
                                    // Because the post is sticky, a subscriber that registers
                                    // after this activity finishes still receives the event.
                                    codigoApp.codigo = 12
                                    codigoApp.idGanancia = listado[position].id_ganancia

                                    EventBus.getDefault().postSticky(codigoApp)

                                    finish()
                                }

                            })
                            recyclerSemanas.adapter = adapter

                        }
                        else{
                            Log.e("nariz","de cordorniz")
                            recyclerSemanas.adapter = null
                        }

                    } else {
                        Log.e("nariz","de cordorniz")
                        recyclerSemanas.adapter = null
                    }
                }
        }
    }

    override fun onDestroy() {
        // Removing the listener first stops snapshot callbacks from touching the views of this
        // destroyed activity.
        listenerRegistration?.remove()
        super.onDestroy()
    }
}
