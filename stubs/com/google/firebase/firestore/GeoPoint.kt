// Stand-in for Firestore's GeoPoint: a latitude/longitude pair.
package com.google.firebase.firestore

/** A geographic point; latitude in [-90, 90], longitude in [-180, 180]. */
class GeoPoint(val latitude: Double, val longitude: Double) : Comparable<GeoPoint> {

    init {
        require(latitude.isFinite() && latitude in -90.0..90.0) { "Latitude must be in the range of [-90, 90]" }
        require(longitude.isFinite() && longitude in -180.0..180.0) { "Longitude must be in the range of [-180, 180]" }
    }

    override fun compareTo(other: GeoPoint): Int =
        if (latitude != other.latitude) latitude.compareTo(other.latitude) else longitude.compareTo(other.longitude)

    override fun equals(other: Any?): Boolean =
        other is GeoPoint && other.latitude == latitude && other.longitude == longitude

    override fun hashCode(): Int = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString(): String = "GeoPoint { latitude=$latitude, longitude=$longitude }"
}
