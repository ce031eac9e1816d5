package obmetor

import android.util.Log

import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import mx.honeymustard.common.CommonClass

/**
 * Counts the unread messages of a trip chat that were written by the other party.
 */
class ContadorMensajesChat {
    var listenerRegistration: ListenerRegistration? = null

    /**
     * Listens to VIAJES/idViaje/Chat/Chat and reports, on every change, how many messages have
     * leido == false and an idUsuario other than user.uid.
     */
    fun obtenerContadorMensajes(idViaje: String, callback: ObtenerContadorChat, user: FirebaseUser) {
        listenerRegistration = FirebaseFirestore.getInstance().collection(CommonClass().VIAJES)
            .document(idViaje).collection("Chat").document("Chat")
            .addSnapshotListener(EventListener<DocumentSnapshot> { value, e ->
                if (e != null) {
                    Log.e("Error", "Listen failed!", e)
                    return@EventListener
                }
                var noLeidos = 0
                value?.data?.let { mensajes ->
                    for (mensaje in mensajes.values) {
                        val mapa = mensaje as? Map<*, *> ?: continue
                        if (mapa["leido"] == false && mapa["idUsuario"] != user.uid) {
                            noLeidos++
                        }
                    }
                }
                callback.obtenerContadorMensajes(noLeidos)
            })
    }

    /**
     * Removes the listener, so no more counts are reported.
     */
    fun detener() {
        listenerRegistration?.remove()
        listenerRegistration = null
    }

    abstract class ObtenerContadorChat {
        abstract fun obtenerContadorMensajes(noLeidos: Int)
    }
}
