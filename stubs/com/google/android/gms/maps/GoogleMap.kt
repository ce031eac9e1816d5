// Stand-in for the Maps SDK's GoogleMap: keeps markers, lines, circles, style, map type and camera as state.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import org.json.JSONArray

/** Nothing is drawn; camera moves and animations take effect at once. */
class GoogleMap {
    companion object {
        const val MAP_TYPE_NORMAL = 1
    }

    private val markerList = ArrayList<Marker>()
    private val polylineList = ArrayList<Polyline>()
    private val circleList = ArrayList<Circle>()
    private val ui = UiSettings()
    private var style: MapStyleOptions? = null
    private var type = MAP_TYPE_NORMAL
    private var traffic = false
    private var indoor = true
    private var buildings = true
    private var camera = CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f)
    private var cameraChanges = 0

    val markers: List<Marker> get() = markerList.toList()
    val polylines: List<Polyline> get() = polylineList.toList()
    val circles: List<Circle> get() = circleList.toList()
    /** The last style accepted by [setMapStyle]; null is the default style. */
    val mapStyle: MapStyleOptions? get() = style
    val mapType: Int get() = type
    val isTrafficEnabled: Boolean get() = traffic
    val isIndoorEnabled: Boolean get() = indoor
    val isBuildingsEnabled: Boolean get() = buildings
    val cameraPosition: CameraPosition get() = camera
    /** How many moveCamera/animateCamera calls were made. */
    val cameraUpdateCount: Int get() = cameraChanges

    fun setMapType(type: Int) {
        this.type = type
    }

    fun setTrafficEnabled(enabled: Boolean) {
        traffic = enabled
    }

    fun setIndoorEnabled(enabled: Boolean): Boolean {
        indoor = enabled
        return true
    }

    fun setBuildingsEnabled(enabled: Boolean) {
        buildings = enabled
    }

    fun getUiSettings(): UiSettings = ui

    /** Applies the style if its JSON is an array; otherwise keeps the current style and returns false. */
    fun setMapStyle(style: MapStyleOptions?): Boolean {
        if (style != null && runCatching { JSONArray(style.json) }.isFailure) return false
        this.style = style
        return true
    }

    fun moveCamera(update: CameraUpdate) {
        camera = update.applyTo(camera)
        cameraChanges++
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addMarker(options: MarkerOptions): Marker = Marker(this, options).also { markerList.add(it) }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(this, options).also { polylineList.add(it) }

    fun addCircle(options: CircleOptions): Circle = Circle(this, options).also { circleList.add(it) }

    /** Removes every marker, line and circle. */
    fun clear() {
        markerList.clear()
        polylineList.clear()
        circleList.clear()
    }

    internal fun removeShape(shape: Any) {
        markerList.remove(shape)
        polylineList.remove(shape)
        circleList.remove(shape)
    }
}
