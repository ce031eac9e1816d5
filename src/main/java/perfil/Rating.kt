/*
 * Shows the driver's trip counters and the ratings and comments received on trips in the current
 * month. The counters are read once from the driver's document in the CONDUCTORES collection. The
 * ratings come from a live listener on that driver's Viajes_Indices document for the month. Each
 * listener update rebuilds arrViajes from the document's map fields and hands the list to
 * mostrarViajes, which sorts it and puts a new AdapterViajes on the RecyclerView. The listener
 * stays registered until onDestroy.
 */
package perfil

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone

import modelo.Driver
import modelo.Viaje

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

class Rating : Fragment() {

    private lateinit var recyclerViajes: RecyclerView
    var listenerRegistration: ListenerRegistration? = null
    private lateinit var arrViajes: ArrayList<Viaje>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_rating, container, false)

        val lblViajesCalificados = view.findViewById<TextView>(R.id.lblViajesCalificados)
        val lblViajesCancelados = view.findViewById<TextView>(R.id.lblViajesCancelados)
        val lblViajesCompletados = view.findViewById<TextView>(R.id.lblViajesCompletados)

        recyclerViajes = view.findViewById(R.id.recyclerViajes) as RecyclerView
        recyclerViajes.layoutManager = LinearLayoutManager(activity)

        obtenerRating(lblViajesCalificados, lblViajesCancelados, lblViajesCompletados)


        // The document key is "year-month" with the month made 1-based and not zero-padded. For
        // example, Calendar.MONTH 2 gives the suffix "-3", and 11 gives "-12".
        val calendar = Calendar.getInstance(TimeZone.getDefault())
        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        Log.e("year", year.toString())
        Log.e("month", month.toString())
        obtenerListadoIndice("" + year + "-" + (month+1))
        return view
    }

    private fun obtenerRating(
        lblViajesCalificados: TextView,
        lblViajesCancelados: TextView,
        lblViajesCompletados: TextView
    ) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            // This is a one-time get, not a listener, so the counters do not refresh while the
            // view is shown.
            FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES).document(user.uid).get().addOnSuccessListener { documentSnapshot ->
                val driver: Driver? = documentSnapshot.toObject(Driver::class.java)
                if (driver != null) {
                    // Concatenating with "" turns each numeric counter into the CharSequence that
                    // TextView.text takes.
                    lblViajesCompletados.text = "" + driver.viajes_completados
                    lblViajesCalificados.text = "" + driver.viajes_calificados
                    lblViajesCancelados.text = "" + driver.viajes_cancelados

                }
            }

        }
    }

    private fun obtenerListadoIndice(fecha: String) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            arrViajes = ArrayList<Viaje>()
            val docRef: DocumentReference = FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES).document(user.uid).collection("Viajes_Indices").document(fecha)
            // Kept so onDestroy can remove it; until then this callback runs again on every change
            // to the month's index document. A view made again replaces the earlier listener.
            listenerRegistration?.remove()
            listenerRegistration = docRef.addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Log.e("Error", "Listen failed!", e)
                    return@addSnapshotListener
                }

                Log.e("Consulta", "Viajes_Indices Conductor Perfil")
                if (snapshot != null) {
                    // A fresh list for each snapshot, so trips removed from the document disappear
                    // instead of piling up.
                    arrViajes = ArrayList<Viaje>()
                    // data is null when the month's document does not exist, and then nothing is
                    // shown or replaced.
                    val hashtable = snapshot.data
                    if (hashtable != null) {
                        // Field names are ignored; each value is expected to be a map describing
                        // one trip. Firestore hands timestamps back as Timestamp and whole numbers
                        // as Long, which the casts below rely on.
                        for ((_, hash) in hashtable) {
                            val model = Viaje()
                            val hashmap: HashMap<String, Any> = hash as HashMap<String, Any>

                            model.fecha_registro = (hashmap.get("fecha_registro") as Timestamp).toDate()
                            model.ratingConductor =
                                hashmap.get("ratingConductor") as Long
                            model.comentariosAlConductor =
                                hashmap.get("comentariosAlConductor") as String

                            arrViajes.add(model)
                        }
                        // Runs once per snapshot, after the whole document has been read.
                        mostrarViajes()
                    }
                }
            }
        }
    }

    private fun mostrarViajes() {
        // Newest trips first
        arrViajes.sortWith(Comparator { viaje, viaje1 -> viaje1.fecha_registro!!.compareTo(viaje.fecha_registro) })
        // A snapshot can arrive after the fragment is detached, when getContext() is null; the
        // adapter is then not replaced.
        if (getContext() != null) {
            recyclerViajes.adapter = AdapterViajes(arrViajes, getContext() as Context)
        }
    }

    override fun onDestroy() {
        // Removed in onDestroy rather than onDestroyView, so updates can still reach the old
        // RecyclerView between the two calls.
        listenerRegistration?.remove()
        super.onDestroy()
    }

}
