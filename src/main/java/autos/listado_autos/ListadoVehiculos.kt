/*
 * Shows the signed-in driver's cars as a vertical list that stays live through a Firestore
 * snapshot listener on the driver's Indices/Autos document. Each field of that document becomes
 * one Auto, converted through Gson. Each snapshot that carries data rebuilds both the list and the
 * adapter. Tapping a row opens a menu for that car through FuncionesListadoAutos. The listener
 * registration is stored so that onDestroy can detach it.
 */
package autos.listado_autos

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import autos.informacion_auto.InformacionVehiculo

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.gson.Gson

import java.util.ArrayList

import modelo.Auto

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

class ListadoVehiculos : AppCompatActivity() {

    /**
     * The list is replaced on every snapshot that has data, and the row click handler reads
     * whichever list is current.
     */
    private lateinit var arrAutos: ArrayList<Auto>
    /**
     * This stays null when no user is signed in, so the safe call in onDestroy does nothing in
     * that case.
     */
    var listenerRegistration: ListenerRegistration? = null
    lateinit var adapter: AdapterListadoAutos
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_listado_vehiculos)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        val recyclerAutos = findViewById<RecyclerView>(R.id.recyclerAutos)
        recyclerAutos.layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)

        findViewById<View>(R.id.imbBack).setOnClickListener {
            finish()
        }
        findViewById<View>(R.id.btnNuevoAuto).setOnClickListener {
            startActivity(Intent(applicationContext,InformacionVehiculo::class.java))
        }

        // The listener is attached once, here. With no signed-in user the RecyclerView never gets
        // an adapter.
        obtenerListadoAutos(recyclerAutos)

    }

    private fun obtenerListadoAutos(recyclerView: RecyclerView) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            val db = FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES)
            // The document path is CONDUCTORES/{uid}/Indices/Autos.
            listenerRegistration = db.document(user.uid).collection("Indices").document("Autos").addSnapshotListener(object : EventListener<DocumentSnapshot>{
                override fun onEvent(value: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                    // On an error the method returns early, so the rows already shown stay on
                    // screen.
                    if (e != null) {
                        Log.e("Error", "Listen failed!", e)
                        return
                    }
                    Log.e("Consulta","Autos")


                    value?.let {
                        // A fresh list for each snapshot with data (a missing document keeps the
                        // shown rows), so the click handler below always indexes the list behind
                        // the newest adapter.
                        it.data?.let { data ->
                            arrAutos = arrayListOf()
                            // An empty map goes to the else branch, which still installs an
                            // adapter so that rows from an earlier snapshot are cleared.
                            if(!data.isNullOrEmpty())
                            {
                                // Each map entry is one car, keyed by its document id
                                for ((key, value) in data) {
                                    val gson = Gson()
                                    // Turning the map value into a JSON tree first lets Gson fill
                                    // Auto from its nested fields. Those field names must match
                                    // Auto's properties.
                                    val jsonElement = gson.toJsonTree(value)
                                    val autoObj = gson.fromJson(jsonElement, Auto::class.java)
                                    Log.e("Hola","${autoObj.marca}")
                                    // The key is set after parsing, so it overrides any documentId
                                    // value that came from the map.
                                    autoObj.documentId = key
                                    arrAutos.add(autoObj)
                                }
                                adapter = AdapterListadoAutos(arrAutos, applicationContext)
                                recyclerView.adapter = adapter
                                adapter.setOnClickListenera(object : View.OnClickListener
                                {
                                    override fun onClick(view: View) {
                                        // The adapter position equals the arrAutos index because
                                        // the adapter was built from this same list.
                                        val dato = arrAutos[recyclerView.getChildAdapterPosition(view)]
                                        Log.e("descrip","${dato.marca}")
                                        FuncionesListadoAutos().mostrarMenu(this@ListadoVehiculos,applicationContext,dato)
                                    }
                                })
                            }else{
                                // This adapter gets no click listener, because it has no rows to
                                // tap.
                                adapter = AdapterListadoAutos(arrAutos, applicationContext)
                                recyclerView.adapter = adapter
                            }
                        }
                    }
                }

            })
        }
    }

    override fun onDestroy() {
        // The listener is removed before super.onDestroy so that no snapshot reaches an activity
        // that is already destroyed.
        listenerRegistration?.remove()
        super.onDestroy()
    }

}
