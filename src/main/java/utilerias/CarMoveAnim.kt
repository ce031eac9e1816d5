package utilerias

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

/** Mueve el marcador del auto de una posición a otra con una animación lineal. */
object CarMoveAnim {
    private const val DURACION_MS = 1000L

    fun carAnim(marker: Marker, from: LatLng?, to: LatLng?) {
        if (from == null || to == null) return
        val dLat = to.latitude - from.latitude
        // Por el camino corto cuando se cruza el meridiano 180
        var dLng = to.longitude - from.longitude
        if (dLng > 180) dLng -= 360 else if (dLng < -180) dLng += 360

        val animador = ValueAnimator.ofFloat(0f, 1f)
        animador.duration = DURACION_MS
        animador.interpolator = LinearInterpolator()
        animador.addUpdateListener { animacion ->
            val fraccion = animacion.animatedFraction.toDouble()
            var lng = from.longitude + dLng * fraccion
            if (lng > 180) lng -= 360 else if (lng < -180) lng += 360
            marker.position = LatLng(from.latitude + dLat * fraccion, lng)
        }
        animador.start()
    }
}
