// Stand-in for the Maps SDK's SupportMapFragment: an empty FrameLayout that hands its GoogleMap to callbacks.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory

class SupportMapFragment : Fragment() {
    private val googleMap = GoogleMap()
    private val waiting = ArrayList<OnMapReadyCallback>()
    private val handler = Handler(Looper.getMainLooper())

    /** The map given to getMapAsync callbacks. */
    val map: GoogleMap get() = googleMap

    override fun onAttach(context: Context) {
        super.onAttach(context)
        BitmapDescriptorFactory.context = context.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        deliverLater()
    }

    /** Calls [callback] on the main thread once this fragment's view exists. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        waiting.add(callback)
        if (view != null) deliverLater()
    }

    private fun deliverLater() {
        handler.post {
            if (view != null) {
                val ready = waiting.toList()
                waiting.clear()
                ready.forEach { it.onMapReady(googleMap) }
            }
        }
    }
}
