/*
 * Listens to one Firestore document, "Chat" inside the trip's Chat subcollection, where each field
 * holds one message as a map keyed by message id. On every snapshot it rebuilds the message list,
 * sorts it oldest first by fechaRegistro and passes it to the ObtenerListaChat receiver. The
 * registration is tied to the given activity, so Firestore removes it when that activity stops.
 */
package obmetor

import android.util.Log

import com.google.firebase.Timestamp
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import mx.honeymustard.common.CommonClass

class ObtenerChat {
    /**
     * Holds the handle returned by addSnapshotListener, which can be used to remove the listener.
     */
    var listenerRegistration: ListenerRegistration? = null
    lateinit var arrayMensajes : ArrayList<ChatViajeModelo>
    fun obtenerListadoIndice(activity: ChatViaje, idViaje: String, interfaceChat: ObtenerListaChat){

        listenerRegistration = FirebaseFirestore.getInstance().collection(CommonClass().getVIAJES()).
        document(idViaje).collection("Chat").document("Chat").addSnapshotListener(activity,
            EventListener { value, e ->
                if (e != null) {
                    Log.e("Error", "Listen failed!", e)
                    return@EventListener
                }

                if (value != null) {
                    val mensajes = value.data
                    // A document that does not exist has null data, so no callback is made.
                    if (mensajes != null) {
                        // A new list is built per snapshot, so each callback gets the complete
                        // current set of messages, not only the additions.
                        arrayMensajes = ArrayList()
                        for( mapa in mensajes){
                            // fechaRegistro, idUsuario, mando, nombre, texto and leido are
                            // required with these types. pasajeroID and conductorID are optional.
                            val datosMensaje = mapa.value as HashMap<*, *>
                            var mensaje = ChatViajeModelo()
                            val fechaRegistro =
                                (datosMensaje["fechaRegistro"] as Timestamp).toDate()
                            mensaje.setFechaRegistro(fechaRegistro)
                            mensaje.setIdUsuario(datosMensaje["idUsuario"] as String)
                            mensaje.setId(mapa.key)
                            mensaje.setMando(datosMensaje["mando"] as String)
                            mensaje.setNombre(datosMensaje["nombre"] as String)
                            mensaje.setTexto(datosMensaje["texto"] as String)
                            mensaje.setLeido((datosMensaje["leido"] as Boolean))
                            if(datosMensaje["pasajeroID"]!=null){
                                mensaje.setPasajeroID(datosMensaje["pasajeroID"] as String)
                            }

                            if(datosMensaje["conductorID"]!=null){
                                mensaje.setConductorID(datosMensaje["conductorID"] as String)
                            }
                            arrayMensajes.add(mensaje)
                        }

                        // Map iteration order does not follow time, so sorting is what puts the
                        // messages in order.
                        arrayMensajes.sortWith { t1, t2 ->
                            t1.getFechaRegistro().compareTo(t2.getFechaRegistro())
                        }
                        Log.e("Consulta","Tickets Chat Conductor "+ value.data)
                        interfaceChat.obtenerListadoIndice(arrayMensajes)
                    }
                }
            })
    }
    interface ObtenerListaChat{
        fun obtenerListadoIndice(mensajes: ArrayList<ChatViajeModelo>)
    }
}
