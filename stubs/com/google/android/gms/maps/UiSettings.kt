// Stand-in for the Maps SDK's UiSettings: the map's control flags as plain state.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    private var zoomControls = false

    val isZoomControlsEnabled: Boolean get() = zoomControls

    fun setZoomControlsEnabled(enabled: Boolean) {
        zoomControls = enabled
    }
}
