/*
 * Fetches a driving route between two points from the Google Directions service, decodes its
 * encoded polylines into map coordinates and draws them as one blue line, also writing the arrival
 * time into three labels. dibujar builds the request URL and starts GetDirection. Its background
 * step downloads and parses the JSON and stores tiempoEstimado and kmEstimado. Its main-thread
 * step then updates the labels and swaps the line. The drawn line is kept in a companion field, so
 * all instances share it.
 */
package privino

import android.graphics.Color
import android.os.AsyncTask
import android.util.Log
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.Gson
import mx.honeymustard.common.CommonClass
import okhttp3.OkHttpClient
import okhttp3.Request

// Dibujar polilinea
class DibujaCamino(
    private var origen: LatLng,
    private var destino: LatLng,
    gmap: GoogleMap,
    var lblTiempoConductor: TextView, var agregarLinea: Boolean, var lblsegundoTiempo: TextView,
    var lblTiempo3: TextView
) {
    companion object {
        /**
         * Shared across instances, so each finished request removes the line that any earlier
         * DibujaCamino drew.
         */
        var polyLine: Polyline? = null
    }

    var googleMap: GoogleMap = gmap
    /**
     * Minutes and kilometres from the latest successful route; written on the background thread
     * and read in onPostExecute.
     */
    var tiempoEstimado: Int = 0
    var kmEstimado: Double = 0.0


    fun dibujar() {
        val url = getDirectionURL(origen, destino)
        // La clave de la API no se escribe en el log
        Log.e("GoogleMapMapaConductor", "URL : ${url.substringBefore("&key=")}")
        // AsyncTask runs doInBackground off the main thread, then onPostExecute on it.
        GetDirection(url).execute()
    }

    // URL de la peticion al servicio de rutas de Google Maps
    private fun getDirectionURL(origen: LatLng, destino: LatLng) =
        "${CommonClass.URL_DIRECCIONES}?origin=${origen.latitude},${origen.longitude}" +
                "&destination=${destino.latitude},${destino.longitude}" +
                "&sensor=false&mode=driving&key=${CommonClass().KEY_DIBUJAR_RUTA}"


    private inner class GetDirection(val url: String) :
        AsyncTask<Void, Void, List<List<LatLng>>>() {

        override fun doInBackground(vararg params: Void?): List<List<LatLng>> {
            val result = ArrayList<List<LatLng>>()

            try {
                val data = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body()!!.string()
                // On a failed request, a parse error or empty routes the result stays empty, and
                // tiempoEstimado and kmEstimado keep their previous values.
                val respuesta = Gson().fromJson(data, (GoogleMapDTO::class.java))
                val path = ArrayList<LatLng>()
                // Seconds to whole minutes by integer division: 754 s gives 12.
                tiempoEstimado = respuesta.routes[0].legs[0].duration.value / 60
                // Metres to kilometres: 8450 gives 8.45.
                kmEstimado = respuesta.routes[0].legs[0].distance.value.toDouble() / 1000.0
                Log.e("tiempoEstimado1", tiempoEstimado.toString())
                Log.e("kmEstimado2", kmEstimado.toString())
                Log.e("distancia", respuesta.routes[0].legs[0].distance.value.toString())
                Log.e("duration", respuesta.routes[0].legs[0].duration.value.toString())
                // Every step's points are appended in order into a single path, so result holds at
                // most one list.
                for (i in 0..(respuesta.routes[0].legs[0].steps.size - 1)) {
                    // decodepolyline
                    path.addAll(decodePolyline(respuesta.routes[0].legs[0].steps[i].polyline.points))
                }

                result.add(path)
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            return result
        }

        override fun onPostExecute(result: List<List<LatLng>>) {
            val lineOption = PolylineOptions()
            // Width, color and geodesic are set again on each pass; with an empty result the
            // options hold no points.
            for (i in result.indices) {
                lineOption.addAll(result[i])
                lineOption.width(10f)
                lineOption.color(Color.BLUE)
                lineOption.geodesic(true)
            }
            // Also shown after a failed request, when the labels keep the previous minutes, or 0
            // if none were ever fetched.
            lblTiempoConductor.text = "Llegada en: ${tiempoEstimado} Min"
            lblsegundoTiempo.text = "Llegada en: ${tiempoEstimado} Min"

            lblTiempo3.text = "Llegada en: ${tiempoEstimado} Min"
            // Quitamos una linea previa
            if (polyLine != null) {
                Log.e("polyLine", "polyLine no es null")
                polyLine?.remove()
            } else {
                Log.e("polyLine", "polyLine si es null")
            }

            // When agregarLinea is false the old line is still removed, so the call only clears
            // the route.
            if (agregarLinea) {
                polyLine = googleMap.addPolyline(lineOption)
            }
        }
    }


    /**
     * Decodes the encoded polyline format: each coordinate is a delta from the previous one,
     * stored as 5-bit chunks in characters offset by 63, with 0x20 marking that another chunk
     * follows.
     */
    fun decodePolyline(encoded: String): List<LatLng> {
        val poly = ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0
        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            // The low bit holds the sign: result 3 gives (1).inv() = -2, while result 4 gives 2.
            val dLat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dLat
            shift = 0
            result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dLng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dLng
            // Deltas accumulate in units of 1e-5 degrees, so a running lat of 3850000 becomes
            // 38.5.
            poly.add(LatLng(
                lat.toDouble() / 1E5,
                lng.toDouble() / 1E5
            ))
        }
        return poly
    }
}
