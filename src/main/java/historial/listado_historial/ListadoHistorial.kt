/*
 * Shows the signed-in driver's trips for one chosen month, grouped into one section per day, and
 * opens a trip's detail when it is tapped. The year and month spinners build an unpadded
 * year-month key. obtenerListadoIndice uses that key to subscribe to the month's index document in
 * Firestore. Each snapshot is parsed into Viaje objects in arrViajes, and mostrarViajes sorts them
 * and groups them into SectionHeader objects for AdapterSectionRecycler. One listener registration
 * is kept at a time; it is replaced on every month change and removed in onDestroy.
 */
package historial.listado_historial

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.ListenerRegistration

import historial.detalle.DetalleViaje

import io.paperdb.Paper

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import modelo.Viaje

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

class ListadoHistorial : AppCompatActivity(), ViajeSeleccionado {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapterRecycler: AdapterSectionRecycler
    private lateinit var arrViajes: ArrayList<Viaje>
    private var viajeAnterior: String? = null
    private lateinit var sectionHeadersViajes: MutableList<SectionHeader>
    /**
     * Month names indexed by the zero-based Calendar.MONTH, used to build the day label that
     * decides which section a trip falls into.
     */
    private var nombresMeses = arrayOf(
        "Enero",
        "Febrero",
        "Marzo",
        "Abril",
        "Mayo",
        "Junio",
        "Julio",
        "Agosto",
        "Septiembre",
        "Octubre",
        "Noviembre",
        "Diciembre"
    )
    /**
     * Trips of the day section mostrarViajes is currently filling; it is handed to a SectionHeader
     * and then replaced, so each section keeps its own list.
     */
    private var childLista = mutableListOf<Viaje>()
    private lateinit var spinnerAnioViajes: Spinner
    private lateinit var spinnerMesViajes: Spinner


    val list: List<String> =
        ArrayList()
    /**
     * Source for the month spinner; because it starts at Enero, spinner position p means month p+1
     * whether the list is cut short or full.
     */
    private var arrMeses = arrayOf(
        "Enero",
        "Febrero",
        "Marzo",
        "Abril",
        "Mayo",
        "Junio",
        "Julio",
        "Agosto",
        "Septiembre",
        "Octubre",
        "Noviembre",
        "Diciembre"
    )
    /**
     * The single live Firestore listener; it is removed before another month is subscribed and in
     * onDestroy, so snapshots of a previously chosen month stop arriving.
     */
    var listenerRegistration: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_listado_historial)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)
        val imbBack = findViewById<ImageView>(R.id.imbBack)

        imbBack.setOnClickListener {
            finish()
        }
        recyclerView = findViewById(R.id.recycler_view)
        val manager = LinearLayoutManager(this)
        recyclerView.layoutManager = manager
        recyclerView.setHasFixedSize(true)
        spinnerAnioViajes = findViewById(R.id.spinnerAnioViajes)
        spinnerMesViajes = findViewById(R.id.spinnerMesViajes)
        // Fills the spinners before the first query; their selection callbacks may call
        // obtenerListadoIndice again, which replaces rather than adds a listener.
        loadSpinner()
        //Tomar fecha para obtener el listado de viajes
        //Mostrar por defecto el listado del mes actual
        val hoy = Timestamp.now().toDate()
        val cal = Calendar.getInstance(TimeZone.getDefault())
        cal.time = hoy
        val anioActual = cal[Calendar.YEAR]
        val mesActual = cal[Calendar.MONTH]
        Log.e("year", anioActual.toString())
        Log.e("month", mesActual.toString())
        // Calendar.MONTH is zero-based, so March (2) yields the suffix -3 with no zero padding,
        // the same form the month spinner builds.
        obtenerListadoIndice("$anioActual-${mesActual + 1}")
    }

    private fun obtenerListadoIndice(fecha: String) {
        val auth = FirebaseAuth.getInstance()
        val currentuser = auth.currentUser
        // With no signed-in user nothing is queried and the current list stays on screen.
        if (currentuser != null) {
            // Dropping the old listener and resetting every list before subscribing keeps trips of
            // the previously shown month out of the new result.
            listenerRegistration?.remove()
            childLista = mutableListOf()
            recyclerView.adapter = null
            viajeAnterior = null
            arrViajes = ArrayList()
            sectionHeadersViajes = mutableListOf()
            // The month's index document sits under the driver's uid; each of its fields is one
            // trip entry stored as a nested map.
            val docRef = FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES)
                .document(currentuser.uid).collection("Viajes_Indices").document(fecha)
            // The listener fires once with the current document and again on every change, so the
            // list follows server updates while the activity lives.
            listenerRegistration = docRef.addSnapshotListener(object : EventListener<DocumentSnapshot?> {

                override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                    // On a listen error the message is logged and whatever list is already shown
                    // is kept.
                    if (e != null) {
                        Log.e("Error", "Listen failed!", e)
                        return
                    }
                    Log.e("Consulta", "Viajes_Indices Conductor")

                    if (snapshot != null) {
                        // Every snapshot rebuilds the trip list and its sections from scratch.
                        arrViajes = java.util.ArrayList()
                        sectionHeadersViajes = mutableListOf()
                        childLista = mutableListOf()
                        val viajesIndicesMap = snapshot.data
                        if (viajesIndicesMap != null) {
                            for (entrada in viajesIndicesMap.entries) {
                                val viaje = Viaje()
                                // fecha_registro, status, ratingConductor and both GeoPoints are
                                // cast as non-null, so every entry must carry them or the cast
                                // throws; the other fields may be absent.
                                val stringViajeMap = entrada.value as HashMap<String, Object>

                                val fecha_registro = stringViajeMap["fecha_registro"] as com.google.firebase.Timestamp

                                viaje.fecha_registro = fecha_registro.toDate()
                                viaje.ubicacionPasajero = stringViajeMap.get("ubicacionPasajero") as String?
                                viaje.status = stringViajeMap.get("status") as String
                                viaje.destinoCalle = stringViajeMap.get("destinoCalle") as String?
                                viaje.ubicacionCalle = stringViajeMap.get("ubicacionCalle") as String?
                                viaje.id_viaje = stringViajeMap.get("id_viaje") as String?
                                viaje.ratingConductor = stringViajeMap["ratingConductor"] as Long
                                if(stringViajeMap["tarifa_km"] != null){
                                    // Firestore can return whole numbers as Long and fractions as
                                    // Double, so the value is read through Number.
                                    viaje.tarifa_km = (stringViajeMap["tarifa_km"] as Number).toDouble()
                                }
                                if(stringViajeMap["tarifa_minuto"] != null){
                                    viaje.tarifa_minuto = (stringViajeMap["tarifa_minuto"] as Number).toDouble()
                                }
                                viaje.coordenadasOrigenPasajero =
                                    stringViajeMap.get("coordenadasOrigenPasajero") as GeoPoint
                                viaje.coordenadasDestinoPasajero =
                                    stringViajeMap.get("coordenadasDestinoPasajero") as GeoPoint
                                if (stringViajeMap["total"] != null) {
                                    // Going through toString accepts any numeric type: a stored 85
                                    // becomes "85" and then 85.0.
                                    viaje.total = stringViajeMap["total"].toString().toDouble()
                                }
                                arrViajes.add(viaje)
                            }
                            // mostrarViajes needs at least one trip, so an empty or missing
                            // document skips it and no new adapter is set.
                            if (!arrViajes.isEmpty()) {
                                mostrarViajes()
                            }

                        }
                    }
                }
            })
        }
    }

    override fun onDestroy() {
        // Stops Firestore callbacks from reaching the activity after it is gone.
        listenerRegistration?.remove()
        super.onDestroy()
    }

    private fun mostrarViajes() {
        // Newest first; sorting by full timestamp also keeps trips of the same day next to each
        // other, so each day forms one section.
        arrViajes.sortWith(Comparator { a, b -> compareValues(b.fecha_registro, a.fecha_registro) })
        val cal = Calendar.getInstance(TimeZone.getDefault())
        val cal2 = Calendar.getInstance(TimeZone.getDefault())
        cal2.time = arrViajes[arrViajes.size - 1].fecha_registro
        var fecha_anterior = ""
        var fecha_actual_condicion = ""
        // Trips are collected into childLista until the day label changes, then that group is
        // closed as a section. For days A, A, B, the first two trips share a list. The third trip
        // closes section A and starts a new list, and section B is added after the loop.
        for (i in arrViajes.indices) {
            cal.time = arrViajes[i].fecha_registro
            // The day key is month name, day and year in the device time zone; nombresMeses is indexed by
            // the zero-based Calendar.MONTH.
            fecha_actual_condicion =
                nombresMeses[cal[Calendar.MONTH]] + " " + cal[Calendar.DAY_OF_MONTH] + " " + cal[Calendar.YEAR]
            // The first trip seeds the running label so it is not treated as a change.
            if (i == 0) {
                fecha_anterior = fecha_actual_condicion
            }
            if (fecha_anterior != fecha_actual_condicion) {
                // The day label serves as both sectionText and fecha of the header.
                sectionHeadersViajes.add(SectionHeader(childLista, fecha_anterior, fecha_anterior))
                childLista = mutableListOf()
                fecha_anterior = fecha_actual_condicion
            }
            if (fecha_anterior == fecha_actual_condicion) {
                childLista.add(arrViajes[i])
            }
        }
        // The last group never meets a label change inside the loop, so it is closed here with the
        // label of the final trip.
        sectionHeadersViajes.add(
            SectionHeader(
                childLista,
                fecha_actual_condicion,
                fecha_actual_condicion
            )
        )
        // A new adapter is built on every snapshot instead of updating the previous one.
        adapterRecycler = AdapterSectionRecycler(this, sectionHeadersViajes, this)
        recyclerView.adapter = adapterRecycler
    }



    /**
     * parentPos selects the day section and childPos the trip within it; only the trip id reaches
     * DetalleViaje, under the extra name idViaje.
     */
    override fun viajeSeleccionado(parentPos: Int, childPos: Int, status: String) {
        val idViaje = sectionHeadersViajes[parentPos].childList[childPos].id_viaje
        val intent = Intent(applicationContext, DetalleViaje::class.java).putExtra(
            "idViaje",
            idViaje
        )
        startActivity(intent)
    }

    private fun loadSpinner() {
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        val anioActual = calendar[Calendar.YEAR]
        val mesActual = calendar[Calendar.MONTH]
        val arrayListAnios = java.util.ArrayList<Int>()
        // Registration date stored locally with Paper; its year becomes the first entry of the
        // year spinner, so this read must return a date.
        val fechaRegistro = Paper.book().read<Date>("fecha_registro")
        val myCal = Calendar.getInstance()
        myCal.time = fechaRegistro
        val anioIni = myCal[Calendar.YEAR]
        // Inclusive range: a driver registered two years before the current year gets three
        // entries, the current year last.
        for (i in anioIni..anioActual) {
            arrayListAnios.add(i)
        }
        val adapterAnioMes = AdapterAnioMes(applicationContext, arrayListAnios)
        spinnerAnioViajes.adapter = adapterAnioMes
        // Preselects the current year; when the spinner reports this selection, cargarMes fills
        // the month list for it.
        spinnerAnioViajes.setSelection(arrayListAnios.size - 1)
        spinnerAnioViajes.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val anioSeleccionado = arrayListAnios[position]
                // Each chosen year rebuilds the month spinner, replacing its adapter and listener.
                cargarMes(anioSeleccionado, mesActual, anioActual)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    //Definir el adaptador del spinner para seleccionar el mes
    fun cargarMes(
        anioSeleccionado: Int,
        mesActual: Int,
        anioActual: Int
    ) {
        val arrMesaux = ArrayList<String>()
        // For the current year only months up to now are offered: mesActual 4 keeps indices 0 to
        // 4, Enero through Mayo, and the last one is selected.
        if (anioSeleccionado == anioActual) {
            for (i in arrMeses.indices) {
                if (mesActual >= i) {
                    arrMesaux.add(arrMeses[i])
                }
            }
        } else {
            // Past years list all twelve months, and no month is preselected here.
            arrMesaux.addAll(arrMeses)
        }
        val adapterMes = AdapterMes(applicationContext, arrMesaux)
        spinnerMesViajes.adapter = adapterMes
        if (anioSeleccionado == anioActual) {
            spinnerMesViajes.setSelection(arrMesaux.size - 1)
        }
        spinnerMesViajes.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position p maps to month p+1 because both lists begin at Enero, giving the same
                // unpadded year-month key that onCreate builds.
                obtenerListadoIndice("$anioSeleccionado-${position + 1}")
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }



}
