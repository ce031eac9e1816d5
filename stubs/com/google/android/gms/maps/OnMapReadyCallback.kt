// Stand-in for the Maps SDK's OnMapReadyCallback: told when a SupportMapFragment's map is ready.
package com.google.android.gms.maps

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap?)
}
