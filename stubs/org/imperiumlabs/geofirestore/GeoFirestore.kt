// Stand-in for GeoFirestore: stores a document's location as a geohash "g" and [lat, lng] "l".
package org.imperiumlabs.geofirestore

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.SetOptions

class GeoFirestore(private val collectionReference: CollectionReference) {

    fun interface CompletionListener {
        fun onComplete(exception: Exception?)
    }

    /** Merges "g" (geohash, precision 10) and "l" ([lat, lng]) into the document; the listener gets null or the error. */
    @JvmOverloads
    fun setLocation(documentID: String, location: GeoPoint, completionListener: CompletionListener? = null) {
        val fields = hashMapOf<String, Any?>(
            "g" to geohash(location.latitude, location.longitude, 10),
            "l" to arrayListOf(location.latitude, location.longitude)
        )
        collectionReference.document(documentID).set(fields, SetOptions.merge())
            .addOnCompleteListener { completionListener?.onComplete(it.exception) }
    }

    companion object {
        private const val BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"

        /** The standard base-32 geohash of a point, [precision] characters long. */
        fun geohash(latitude: Double, longitude: Double, precision: Int): String {
            require(latitude in -90.0..90.0 && longitude in -180.0..180.0) { "Not a valid geo location: $latitude, $longitude" }
            val lat = doubleArrayOf(-90.0, 90.0)
            val lng = doubleArrayOf(-180.0, 180.0)
            val hash = StringBuilder()
            var even = true
            var bits = 0
            var value = 0
            while (hash.length < precision) {
                val range = if (even) lng else lat
                val v = if (even) longitude else latitude
                val mid = (range[0] + range[1]) / 2
                value = value shl 1
                if (v >= mid) {
                    value = value or 1
                    range[0] = mid
                } else {
                    range[1] = mid
                }
                even = !even
                if (++bits == 5) {
                    hash.append(BASE32[value])
                    bits = 0
                    value = 0
                }
            }
            return hash.toString()
        }
    }
}
