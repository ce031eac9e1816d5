// Stand-in for the Maps SDK's CircleOptions and Circle: a circle in metres kept as plain state.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class CircleOptions {
    var center: LatLng? = null
        private set
    var radius: Double = 0.0
        private set
    var strokeColor: Int = 0xFF000000.toInt()
        private set
    var fillColor: Int = 0
        private set
    var strokeWidth: Float = 10f
        private set

    fun center(center: LatLng): CircleOptions = apply { this.center = center }
    fun radius(radius: Double): CircleOptions = apply { this.radius = radius }
    fun strokeColor(color: Int): CircleOptions = apply { strokeColor = color }
    fun fillColor(color: Int): CircleOptions = apply { fillColor = color }
    fun strokeWidth(width: Float): CircleOptions = apply { strokeWidth = width }
}

/**
 * Fixed at creation here; the Maps SDK's Circle also has setters such as setCenter and setRadius.
 */
class Circle internal constructor(private val map: GoogleMap, options: CircleOptions) {
    val center: LatLng = requireNotNull(options.center) { "no center" }
    val radius: Double = options.radius
    val strokeColor: Int = options.strokeColor
    val fillColor: Int = options.fillColor
    val strokeWidth: Float = options.strokeWidth

    /** Takes the circle off its map. */
    fun remove() = map.removeShape(this)
}
