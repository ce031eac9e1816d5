package telletro

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

import mx.honeymustard.common.CommonClass

import okhttp3.OkHttpClient
import okhttp3.Request

import privino.GoogleMapDTO

/**
 * Asks the directions service for the driving time from origen to destino and writes it into
 * lblTime as "Llegada en: N Min". No route is drawn.
 */
class TiempoAproximado(
    private var origen: LatLng,
    private var destino: LatLng,
    var lblTime: TextView
) {

    fun dibujar() {
        val url = getDirectionURL(origen, destino)
        // La clave de la API no se escribe en el log
        Log.e("TiempoAproximado", "URL : ${url.substringBefore("&key=")}")
        // The request runs on its own thread and the label is written on the main thread.
        Thread {
            try {
                val respuesta = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
                val data = respuesta.body()!!.string()
                val ruta = Gson().fromJson(data, GoogleMapDTO::class.java)
                // Only the first route and first leg are used. Integer division: 359 s gives 5 min.
                val tiempoEstimado = ruta.routes[0].legs[0].duration.value / 60
                Handler(Looper.getMainLooper()).post {
                    lblTime.text = "Llegada en: ${tiempoEstimado} Min"
                }
            } catch (exception: Exception) {
                // On a network or parse error, or with no route, the label keeps its text.
                Log.e("TiempoAproximado", exception.toString())
            }
        }.start()
    }

    // URL de la peticion al servicio de rutas
    private fun getDirectionURL(origen: LatLng, destino: LatLng) =
        "${CommonClass.URL_DIRECCIONES}?origin=${origen.latitude},${origen.longitude}" +
                "&destination=${destino.latitude},${destino.longitude}" +
                "&sensor=false&mode=driving&key=${CommonClass.KEY_MAPAS}"
}
