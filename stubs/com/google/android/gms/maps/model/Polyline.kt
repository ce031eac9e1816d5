// Stand-in for the Maps SDK's PolylineOptions and Polyline: a line through points kept as plain state.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class PolylineOptions {
    private val pointList = ArrayList<LatLng>()

    val points: List<LatLng> get() = pointList.toList()
    var width: Float = 10f
        private set
    var color: Int = 0xFF000000.toInt()
        private set
    var isGeodesic: Boolean = false
        private set

    fun addAll(points: Iterable<LatLng>): PolylineOptions = apply { pointList.addAll(points) }
    fun width(width: Float): PolylineOptions = apply { this.width = width }
    fun color(color: Int): PolylineOptions = apply { this.color = color }
    fun geodesic(geodesic: Boolean): PolylineOptions = apply { isGeodesic = geodesic }
}

class Polyline internal constructor(private val map: GoogleMap, options: PolylineOptions) {
    val points: List<LatLng> = options.points
    val width: Float = options.width
    val color: Int = options.color
    val isGeodesic: Boolean = options.isGeodesic

    /** Takes the line off its map. */
    fun remove() = map.removeShape(this)
}
