/*
 * Reads a driver, rider or trip document from Firestore by id, turns it into the matching model
 * with toObject and hands it to a callback, and marks a trip as started. Each read calls its
 * callback only when the read succeeds. Starting a trip sends three separate updates to the trip
 * document. Once the start-coordinate write succeeds, it posts a sticky CodigoApp event with code
 * 5 through EventBus.
 */
package consulta

import android.location.Location
import android.util.Log

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint

import modelo.CodigoApp
import modelo.Driver
import modelo.Rider
import modelo.Viaje

import mx.honeymustard.common.CommonClass

import org.greenrobot.eventbus.EventBus

import utilerias.MyCallback
import utilerias.MyCallbackRider
import utilerias.MyCallbackViaje

class ConsultaFireBase {

    fun obtenerDriver(myCallback: MyCallback, conductorId: String){
        // conductorId is used directly as the document id in the drivers collection. toObject
        // gives null for a document that does not exist, so a missing driver reaches the callback
        // as null.
        FirebaseFirestore.getInstance().collection(CommonClass().getCONDUCTORES()).document(conductorId).get().addOnSuccessListener(object:
            OnSuccessListener<DocumentSnapshot> {
            override fun onSuccess(snapshot: DocumentSnapshot) {
                val modelo = snapshot.toObject(Driver::class.java)
                // also reports null when the callback itself returns null
                if(modelo == null || myCallback.onCallback(modelo) == null){
                    myCallback.onCallback(null)
                }
            }
        })
    }

    /**
     * Same flow as obtenerDriver, over the riders collection and MyCallbackRider.
     */
    fun obtenerRider(myCallback: MyCallbackRider, pasajeroId: String){
        FirebaseFirestore.getInstance().collection(CommonClass().getPASAJEROS()).document(pasajeroId).get().addOnSuccessListener(object:
            OnSuccessListener<DocumentSnapshot> {
            override fun onSuccess(snapshot: DocumentSnapshot) {
                val modelo = snapshot.toObject(Rider::class.java)
                if(modelo == null || myCallback.onCallback(modelo) == null){
                    myCallback.onCallback(null)
                }
            }
        })
    }

    /**
     * Same flow as obtenerDriver, over the trips collection and MyCallbackViaje.
     */
    fun obtenerViaje(myCallback: MyCallbackViaje, idViaje: String){
        FirebaseFirestore.getInstance().collection(CommonClass().getVIAJES()).document(idViaje).get().addOnSuccessListener(object:
            OnSuccessListener<DocumentSnapshot> {
            override fun onSuccess(snapshot: DocumentSnapshot) {
                val modelo = snapshot.toObject(Viaje::class.java)
                if(modelo == null || myCallback.onCallback(modelo) == null){
                    myCallback.onCallback(null)
                }
            }
        })
    }

    fun iniciarViaje(documentoViajePasajero: String?, ubicacionActual: Location){
        // A null trip id makes the whole call do nothing.
        if(documentoViajePasajero != null){
            Log.e("iniciarViaje","iniciarViaje En Curso "+documentoViajePasajero+" ")
            //Actualizar Estado del Viaje
            var  documentReference = FirebaseFirestore.getInstance().collection(CommonClass().getVIAJES()).document(documentoViajePasajero)
            // The three updates are not batched, so each can succeed or fail on its own, and only
            // the last one has a listener.
            documentReference.update("status","En Curso")

            //Poner fecha de Inicio de Viaje
            documentReference.update("inicioViaje", FieldValue.serverTimestamp())

            //Poner coordenada de incio
            documentReference.
            update("coordenadaInicioViaje",
                GeoPoint(ubicacionActual.latitude, ubicacionActual.longitude))
                .addOnSuccessListener {
                    Log.e("iniciarViaje"," +iniciarViaje")
                    val codigo = CodigoApp()
                    codigo.codigo = 5
                    // postSticky keeps the event, so a subscriber that registers later still
                    // receives it.
                    EventBus.getDefault().postSticky(codigo)
                }
        }
    }
}
