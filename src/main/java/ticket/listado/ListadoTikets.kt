/*
 * Shows the signed-in driver's tickets as a vertical list that updates live from one Firestore
 * document, the "Tickets" index under the driver's record. onCreate sets up the screen and
 * registers a snapshot listener, but only when a user is signed in. Each snapshot rebuilds the
 * ticket list from the document's map fields, sorts it, and swaps in a new RecyclerView adapter.
 * Tapping a row looks up the driver through ConsultaFireBase; once the callback delivers a
 * non-null driver, VerTicket opens with the ticket and the driver's correo. The listener
 * registration is kept in a field so onDestroy can remove it.
 */
package ticket.listado

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.ornach.nobobutton.NoboButton

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper

import consulta.ConsultaFireBase

import modelo.Driver
import modelo.Ticket

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

import ticket.crear_ticket.CrearTicket
import ticket.ver_ticket.VerTicket

import utilerias.MyCallback

class ListadoTikets : AppCompatActivity() {
    lateinit var recyclerTickets: RecyclerView
    /**
     * Replaced by a new list on every snapshot. The click handler therefore always indexes the
     * same list that backs the current adapter.
     */
    lateinit var arrTickets: ArrayList<Ticket>

    lateinit var adapter: AdapterListadoTickets
    /**
     * Stays null when no user is signed in, because obtenerListadoIndice never runs; this is why
     * onDestroy checks it before removing.
     */
    var listenerRegistration: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_listado_tikets)
        val imbCrearTickets   = findViewById<NoboButton>(R.id.imgCrearTiket)
        recyclerTickets = findViewById(R.id.recyclerTickets)
        recyclerTickets.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        requestedOrientation = (ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)
        // Keeps the display awake while this activity is in the foreground.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Registers Calligraphy's interceptor, so views inflated through the ViewPump-wrapped
        // context from attachBaseContext default to nunito-light unless they set the fontPath
        // attribute.
        ViewPump.init(
                ViewPump.builder().addInterceptor(
                        CalligraphyInterceptor(
                                CalligraphyConfig.Builder()
                                        .setDefaultFontPath("font/nunito-light.ttf")
                                        .setFontAttrId(R.attr.fontPath)
                                        .build()
                        )
                ).build()
        )

        findViewById<ImageView>(R.id.imbBack).setOnClickListener {
            finish()
        }

        imbCrearTickets.setOnClickListener{
            startActivity(Intent(applicationContext,CrearTicket::class.java))
        }

        // With no signed-in user, nothing is queried and the RecyclerView never gets an adapter,
        // so the list stays empty.
        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser != null) {
            obtenerListadoIndice(currentUser)
        }
    }

    private fun obtenerListadoIndice(usuario: FirebaseUser) {
        // The path is CONDUCTORES / user uid / Indices / Tickets. It is a single document whose
        // fields each hold one ticket summary as a nested map.
        listenerRegistration = FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES).document(usuario.uid).collection("Indices")
                .document("Tickets")
                .addSnapshotListener(object : EventListener<DocumentSnapshot?> {
                    override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                        // On a listener error the previous list and adapter stay on screen
                        // unchanged.
                        if (e != null) {
                            Log.e("Error", "Listen failed!", e)
                            return
                        }
                        Log.e("Consulta","Tickets Conductor")
                        if (snapshot != null) {
                            // A fresh list for each event means entries from an earlier snapshot
                            // never linger. If the document is missing, data is null and the
                            // earlier adapter remains.
                            arrTickets = ArrayList()
                            val map = snapshot.data
                            if (map != null) {
                                // Each field value must be a map with fecha_registro (Timestamp),
                                // id_ticket, asunto and status. Firestore returns whole numbers as
                                // Long, hence the toInt; for example, a stored status of 2 arrives
                                // as 2L and becomes 2.
                                map.forEach{
                                    val ticket = Ticket()
                                    val hashMap = it.value as HashMap<*, *>
                                    val fecha = hashMap["fecha_registro"] as Timestamp
                                    ticket.fecha_registro = fecha.toDate()
                                    ticket.documentId = hashMap["id_ticket"] as String
                                    ticket.asunto = hashMap["asunto"] as String
                                    ticket.status = (hashMap["status"] as Long).toInt()
                                    arrTickets.add(ticket)
                                }
                                // Newest tickets first
                                arrTickets.sortWith(Comparator { o1, o2 -> o2.fecha_registro.compareTo(o1.fecha_registro) })
                                // A new adapter is created per snapshot, so the row click listener
                                // below has to be attached again each time.
                                adapter = AdapterListadoTickets(arrTickets,applicationContext)
                                recyclerTickets.adapter = adapter

                                adapter.setOnClickListenera(View.OnClickListener {
                                    val currentUser = FirebaseAuth.getInstance().currentUser
                                    if (currentUser != null) {
                                        // The clicked view's adapter position indexes arrTickets
                                        // because the adapter was built from this same sorted list;
                                        // it is read at the click, before a snapshot can rebuild it.
                                        val ticket = arrTickets[recyclerTickets.getChildAdapterPosition(it)]
                                        val consultaFireBase = ConsultaFireBase()
                                        // The ticket is captured before the asynchronous lookup,
                                        // so the tapped ticket is still the one sent even if a
                                        // snapshot rebuilds arrTickets meanwhile.
                                        val myCallback = object: MyCallback {
                                            override fun onCallback(driver: Driver?): Driver? {
                                                // When no driver is delivered, nothing happens and
                                                // the user stays on the list with no message.
                                                if (driver != null){
                                                    Log.e("descrip",ticket.asunto.toString())
                                                    val intent = Intent(applicationContext,VerTicket::class.java)
                                                    intent.putExtra("ticket",ticket)
                                                    // The driver's correo travels alongside the ticket
                                                    // so VerTicket receives both.
                                                    intent.putExtra("correo",driver.correo)
                                                    startActivity(intent)
                                                }
                                                return null
                                            }
                                        }
                                        consultaFireBase.obtenerDriver(myCallback,currentUser.uid)
                                    }
                                })
                            }
                        }
                    }
                })
    }

    override fun onDestroy() {
        if (listenerRegistration != null)
            // Removing the registration stops later snapshot events from rebuilding adapters on
            // views of a destroyed activity.
            listenerRegistration!!.remove()
        super.onDestroy()
    }
    override fun attachBaseContext(newBase: Context?) {
        // Wrapping the base context is what lets the ViewPump interceptor configured in onCreate
        // act during layout inflation.
        if (newBase!=null)
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
