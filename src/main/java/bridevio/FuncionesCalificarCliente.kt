/*
 * Operates on a passenger document in the PASAJEROS collection. One method fetches the document
 * and maps it to Rider. The other adds a new rating to the stored sum and raises the rated-trip
 * count by one.
 */
package bridevio

import android.util.Log

import com.google.firebase.firestore.FirebaseFirestore

import modelo.Rider

import mx.honeymustard.common.CommonClass

class FuncionesCalificarCliente {

    fun obtenerViajesCompletados(idPasajero: String,rating: Float){
        val referencia = FirebaseFirestore.getInstance().collection(CommonClass().PASAJEROS)

        referencia.document(idPasajero).get()
            .addOnSuccessListener { documentSnapshot ->
                val rider = documentSnapshot.toObject(Rider::class.java)
            }
    }

    fun incrementarRatingyCalificados(ratingActual: Int,calificados: Int,idPasajero: String,rating: Float){
        val calificacionesRef = FirebaseFirestore.getInstance().collection(CommonClass().PASAJEROS).document(idPasajero)

        // Int plus Float yields a Float, so a sum of 40 plus a rating of 4.5 stores 44.5. The two
        // updates are sent separately, so each succeeds or fails on its own.
        calificacionesRef.update("rating", ratingActual + rating)
        // A count of 9 becomes 10. Only this update has a success listener.
        calificacionesRef.update("viajes_calificados",calificados+1)
            .addOnSuccessListener {
                Log.e("incrementa","okokok")
            }
    }
}
