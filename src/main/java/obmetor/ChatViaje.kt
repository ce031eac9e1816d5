package obmetor

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import java.util.Locale
import java.util.UUID

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

/**
 * Chat between the driver and the rider of one trip. Extras: "id_viaje" (the trip) and "nombre"
 * (the driver's name, sent with each message); the rider's messages are told apart by idUsuario.
 */
class ChatViaje : AppCompatActivity(), ObtenerChat.ObtenerListaChat {
    private lateinit var recyclerView: RecyclerView
    private lateinit var txtMensaje: EditText
    private lateinit var lblNombreChat: TextView
    private var idViaje: String? = null
    private var nombre = ""
    private val obtenerChat = ObtenerChat()

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_viaje)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        idViaje = intent.getStringExtra("id_viaje")
        nombre = intent.getStringExtra("nombre") ?: ""

        lblNombreChat = findViewById(R.id.lblNombreChat)
        txtMensaje = findViewById(R.id.txtMensaje)
        recyclerView = findViewById(R.id.rvChat)
        recyclerView.layoutManager = LinearLayoutManager(this)

        findViewById<Button>(R.id.btnEnviar).setOnClickListener { enviarMensaje() }

        // Without a trip or a signed-in driver there is no chat to show.
        val id = idViaje
        if (id != null && FirebaseAuth.getInstance().currentUser != null) {
            obtenerChat.obtenerListadoIndice(this, id, this)
        }
    }

    override fun onDestroy() {
        obtenerChat.listenerRegistration?.remove()
        super.onDestroy()
    }

    private fun chat(idViaje: String): DocumentReference =
        FirebaseFirestore.getInstance().collection(CommonClass().VIAJES).document(idViaje)
            .collection("Chat").document("Chat")

    /**
     * Shows the whole chat, oldest first, and marks the rider's unread messages as read. The
     * driver's own messages are those whose idUsuario is the driver's uid.
     */
    override fun obtenerListadoIndice(mensajes: ArrayList<ChatViajeModelo>) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        recyclerView.adapter = AdapterChatViaje(this, mensajes, uid)
        if (mensajes.size > 0) recyclerView.scrollToPosition(mensajes.size - 1)

        val id = idViaje ?: return
        for (mensaje in mensajes) {
            if (mensaje.idUsuario != uid) {
                lblNombreChat.text = mensaje.nombre
                if (!mensaje.leido) chat(id).update("${mensaje.id}.leido", true)
            }
        }
    }

    /**
     * Adds one entry to the chat document (created if missing), keyed by a new id. Blank text is
     * not sent.
     */
    private fun enviarMensaje() {
        val texto = txtMensaje.text.toString()
        val id = idViaje
        val user = FirebaseAuth.getInstance().currentUser
        if (texto.isBlank() || id == null || user == null) return

        val idMensaje = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ROOT)
        val mensaje = HashMap<String, Any>()
        mensaje["fechaRegistro"] = Timestamp.now()
        mensaje["idUsuario"] = user.uid
        mensaje["mando"] = "Conductor"
        mensaje["nombre"] = nombre
        mensaje["texto"] = texto
        mensaje["leido"] = false
        mensaje["conductorID"] = user.uid

        // merge crea el documento del chat si el conductor escribe primero
        chat(id).set(mapOf(idMensaje to mensaje), SetOptions.merge())
            .addOnFailureListener { e -> Log.e("Chat", "No se envió el mensaje", e) }
        txtMensaje.setText("")
    }
}
