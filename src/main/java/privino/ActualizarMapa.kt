/*
 * Publishes the signed-in driver's current position to the active-drivers collection through
 * GeoFirestore, keyed by the user's uid, so the stored geo point follows the driver during a trip.
 */
package privino

import android.location.Location
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import mx.honeymustard.common.CommonClass
import org.imperiumlabs.geofirestore.GeoFirestore

class ActualizarMapa {
    fun updateLocationConductorEnViaje(lastLocationDriver: Location) {
        val db = FirebaseFirestore.getInstance()
        val reference = db.collection(CommonClass().CONDUCTORESACTIVOS)
        val geoFirestore = GeoFirestore(reference)
        // Throws if no user is signed in.
        val user = FirebaseAuth.getInstance().currentUser!!
        val ubicacion = GeoPoint(
            lastLocationDriver.latitude,
            lastLocationDriver.longitude
        )
        geoFirestore.setLocation(
            user.uid,
            ubicacion,
            GeoFirestore.CompletionListener { exception ->
                if (exception == null)
                    // Only success is logged; a failed write is dropped without notice.
                    Log.e("update", "si")
            })

        //actualizar location
    }
}
