/*
 * Shows one support ticket with its message thread and lets the signed-in driver add messages to
 * it. The ticket either arrives serialized in the intent or, when a "tiketId" extra is present, is
 * read from Firestore after the driver record loads. Both paths end in mostrarInformacion, which
 * fills the header views and opens a live listener on the ticket document. Each snapshot rebuilds
 * and date-sorts the message list for a new adapter. sendMessage adds an entry to the document's
 * mensajes map, the listener then delivers it back to the screen, and onDestroy removes the
 * listener.
 */
package ticket.ver_ticket

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import consulta.ConsultaFireBase

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.UUID

import modelo.Driver
import modelo.Ticket

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

import utilerias.MyCallback

class VerTicket : AppCompatActivity() {

    lateinit var adapter: AdapterMensajes
    private lateinit var recyclerView: RecyclerView

    lateinit var arrayMensajes : ArrayList<MensajeTicket>
    /**
     * The driver's email, passed to the adapter and stored with each sent message; it comes from
     * the intent or from a driver lookup.
     */
    lateinit var correo : String
    /**
     * Assigned either from the intent or by obtenerTicket; in the id path it stays unset until
     * that fetch succeeds.
     */
    private lateinit var tiket : Ticket

    private lateinit var editTextMessage : EditText
    /**
     * Holds the snapshot listener from obtenerListadoIndice so onDestroy can stop it.
     */
    var listenerRegistration: ListenerRegistration? = null


    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ver_ticket)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        // Registers a Calligraphy interceptor that gives inflated text views Nunito Light unless a
        // view sets the fontPath attribute.
        ViewPump.init(ViewPump.builder()
            .addInterceptor(
                CalligraphyInterceptor(
                    CalligraphyConfig.Builder()
                        .setDefaultFontPath("font/nunito-light.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
                )
            )
            .build())

        val lblStatus : TextView = findViewById(R.id.lblStatus)
        val imgStatus : ImageView = findViewById(R.id.imgStatus)
        val lblAsunto : TextView = findViewById(R.id.lblAsunto)
        editTextMessage = findViewById(R.id.editTextMessage)
        val lblTicket : TextView = findViewById(R.id.lblTicket)
        val imgEnviar : Button = findViewById(R.id.buttonSend)

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(applicationContext)

        // With a "tiketId" extra the ticket is fetched only after the driver is found; otherwise
        // the intent must carry a serialized Ticket and a "correo" string, and the cast and !!
        // throw if either is absent.
        if(intent.getStringExtra("tiketId") != null)
        {
            val mAuth = FirebaseAuth.getInstance()

            val currentUser = mAuth.currentUser
            if (currentUser != null)
            {
                val consultaFireBase = ConsultaFireBase()

                consultaFireBase.obtenerDriver(object : MyCallback
                {
                    override fun onCallback(myDriver: Driver?): Driver?
                    {
                        if(myDriver != null)
                        {
                            correo = myDriver.correo
                            // Runs only when the lookup returns a driver, so a null driver leaves
                            // tiket unset and the header and list empty.
                            obtenerTicket(imgStatus, lblStatus, lblAsunto, lblTicket, intent.getStringExtra("tiketId"))
                        }
                        return null
                    }
                }, currentUser.uid)
            }
        }
        else
        {
            tiket = intent.getSerializableExtra("ticket") as Ticket
            mostrarInformacion(imgStatus, lblStatus, lblAsunto, lblTicket)
            correo = intent.getStringExtra("correo")!!
        }
        
        // This lookup runs on both paths, so once it returns, correo holds the driver's email and
        // replaces any value taken from the intent.
        val mAuth = FirebaseAuth.getInstance()

        val currentUser = mAuth.currentUser
        if (currentUser != null)
        {
            val consultaFireBase = ConsultaFireBase()

            consultaFireBase.obtenerDriver(object : MyCallback
            {
                override fun onCallback(myDriver: Driver?): Driver?
                {
                    if(myDriver != null)
                    {
                        correo = myDriver.correo
                    }
                    return null
                }
            }, currentUser.uid)
        }

        imgEnviar.setOnClickListener {
            sendMessage()
        }

        findViewById<View>(R.id.imbBack).setOnClickListener{finish()}
    }

    private fun mostrarInformacion(imgStatus: ImageView, lblStatus: TextView, lblAsunto: TextView, lblTicket: TextView)
    {
        // Status 0 means open; any other value shows the closed icon and hides the send row so no
        // reply can be typed.
        if(tiket.status == 0)
        {
            imgStatus.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icn_abierto))
            lblStatus.text = "Abierto"
        }
        else
        {
            imgStatus.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icn_cerrado))
            lblStatus.text = "Cerrado"
            findViewById<View>(R.id.linearEnviarMensaje).visibility = View.GONE
        }

        lblAsunto.text = tiket.asunto
        // The shown number is documentId up to the first hyphen, e.g. "A12-XYZ" gives "#A12"; with
        // no hyphen, or one at index 0 such as "-abc", the whole id is shown.
        val x : Int = tiket.documentId.indexOf("-",0, false)
        Log.e("x", "$x")
        if(x != -1 && x != 0)
        {
            lblTicket.text = "#"+tiket.documentId.substring(0, x)
        }
        else
        {
            lblTicket.text = "#" + tiket.documentId
        }

        obtenerListadoIndice()
    }

    private fun obtenerListadoIndice()
    {
        arrayMensajes = arrayListOf()

        val db = FirebaseFirestore.getInstance()
        val commonClass = CommonClass()
        val refChat = db.collection(commonClass.TICKETS)

        val docRef = refChat.document(tiket.documentId)
        // Fires once with the current document and again on every change, including local writes
        // from sendMessage; an error is logged and that event ignored.
        listenerRegistration = docRef.addSnapshotListener { snapshot, e ->
            if (e != null)
            {
                Log.e("Error", "Listen failed!", e)
                return@addSnapshotListener
            }
            Log.e("Consulta","Tickets Chat Conductor")

            if (snapshot != null)
            {
                val ticket = snapshot.toObject(Ticket::class.java)
                if (ticket != null)
                {
                    // Rebuilt from scratch on each snapshot because mensajes is a map keyed by
                    // random ids and carries no order.
                    arrayMensajes = arrayListOf()

                    val nodeMensajes = ticket.mensajes
                    Log.e("mensajes", nodeMensajes.size.toString())

                    for(llave in nodeMensajes.keys)
                    {
                        val mensaje = ticket.mensajes[llave]

                        Log.e("mensajes","${mensaje!!.texto}" )

                        arrayMensajes.add(mensaje)
                    }

                    // Oldest first; messages without a date keep their relative order
                    Collections.sort(arrayMensajes) { s1, s2 ->
                        if (s2.fecha_registro != null && s1.fecha_registro != null)
                            s1.fecha_registro!!.compareTo(s2.fecha_registro)
                        else
                            0
                    }

                    // A new adapter replaces the old one on every snapshot instead of updating it
                    // in place.
                    adapter = AdapterMensajes(applicationContext, arrayMensajes,correo)
                    recyclerView.adapter = adapter
                    scrollToBottom()
                }
            }
        }
    }
    /**
     * Refreshes the adapter and scrolls to the newest message, but only when there are at least
     * two items.
     */
    private fun scrollToBottom() {
        adapter.notifyDataSetChanged()
        if (adapter.itemCount > 1) {
            recyclerView.layoutManager?.smoothScrollToPosition(
                recyclerView,
                null,
                adapter.itemCount - 1
            )
        }
    }
    /**
     * Removing the registration first stops snapshot callbacks from reaching views of a destroyed
     * activity.
     */
    override fun onDestroy() {
        listenerRegistration?.remove()
        super.onDestroy()
    }

    /**
     * The loop trims characters at or below a space from both ends: first startIndex advances past
     * leading ones, then endIndex moves back over trailing ones. For "  hi \n" it stops at 2 and
     * 3, giving "hi"; an all-blank input ends with startIndex past endIndex, giving an empty
     * sequence.
     */
    private fun sendMessage()
    {
        val mensaje: String = editTextMessage.text.toString()

        var startIndex = 0
        var endIndex: Int
        var hold = true
        endIndex = mensaje.length - 1
        while (startIndex <= endIndex)
        {
            val index: Int
            if (!hold) index = endIndex else index = startIndex
            val match = mensaje[index] <= ' '
            if (hold) {
                if (!match) {
                    hold = false
                }
                else
                    startIndex++
            } else {
                if (!match) break else endIndex--
            }
        }
        val caracteres = mensaje.subSequence(startIndex, endIndex + 1)
        // The trimmed text is used only for this empty check. The stored text is the untrimmed
        // input. Nothing is sent while the ticket opened by id is still loading.
        if (caracteres.toString().equals("") || !::tiket.isInitialized)
            return
        else
        {
            val parms = HashMap<String, Any>()

            // A 32-character uppercase hex id with the hyphens removed, stored as the message's
            // own id field.
            val idMensaje = UUID.randomUUID().toString().replace("-", "").uppercase(
                Locale.ROOT
            )

            parms["id"] = idMensaje
            parms["texto"] = editTextMessage.text.toString()
            parms["fecha_registro"] = Date()
            parms["email"] = correo

            val db = FirebaseFirestore.getInstance()
            // A second random value used as the map key, so an entry's key differs from its id
            // field.
            val llaveMensaje = UUID.randomUUID().toString().replace("-", "").uppercase(
                Locale.ROOT
            )

            val commonClass = CommonClass()
            val refTicket = db.collection(commonClass.TICKETS)
            // The dotted path writes only this one entry inside mensajes and leaves the others
            // alone; the returned task is not observed, so a failed write is silent.
            refTicket.document(tiket.documentId).update("mensajes.$llaveMensaje", parms)

            // Clears the input box; replacing the whole text with "" always yields an empty
            // string.
            editTextMessage.setText(mensaje.replace(mensaje,""))

        }
    }
    /**
     * A one-time read of the ticket; documentId is set from idTick so later listener reads and
     * message writes target the same document, and only success is handled.
     */
    private fun obtenerTicket(imgStatus: ImageView, lblStatus: TextView, lblAsunto: TextView, lblTicket: TextView, idTick: String?)
    {
        if(idTick != null)
        {
            val db = FirebaseFirestore.getInstance()
            val commonClass = CommonClass()
            val refTicket = db.collection(commonClass.TICKETS)

            refTicket.document(idTick).get().addOnSuccessListener {
                if(it != null)
                {
                    val miTicket = it.toObject(Ticket::class.java)
                    if(miTicket != null)
                    {
                        tiket = miTicket
                        tiket.documentId = idTick

                        mostrarInformacion(imgStatus, lblStatus, lblAsunto, lblTicket)
                    }
                }
            }
        }
    }

    /**
     * Wrapping the base context is what lets ViewPump interceptors act on views this activity
     * inflates.
     */
    override fun attachBaseContext(newBase: Context?)
    {
        if (newBase != null)
        {
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
        }
    }
}
