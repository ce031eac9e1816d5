// Stand-in for the Maps SDK's MarkerOptions and Marker: a pin on the map kept as plain state.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    var isFlat: Boolean = false
        private set

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }
    fun title(title: String?): MarkerOptions = apply { this.title = title }
    fun icon(icon: BitmapDescriptor?): MarkerOptions = apply { this.icon = icon }
    fun flat(flat: Boolean): MarkerOptions = apply { isFlat = flat }
}

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    var position: LatLng = requireNotNull(options.position) { "no position" }
    var title: String? = options.title
    var rotation: Float = 0f
    var isVisible: Boolean = true
    var tag: Any? = null
    val icon: BitmapDescriptor? = options.icon
    val isFlat: Boolean = options.isFlat

    /** Takes the marker off its map. */
    fun remove() = map.removeShape(this)
}
