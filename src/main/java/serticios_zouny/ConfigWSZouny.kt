package serticios_zouny

import android.os.Handler
import android.os.Looper
import mx.honeymustard.common.CommonClass
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Cliente Retrofit del servicio de tickets sobre CommonClass.URL_WS_TICKETS. */
object ConfigWSZouny {
    private var urlActual: String? = null
    private var servicio: ServiciosTickets? = null

    /** Se crea en el primer uso y se vuelve a crear si URL_WS_TICKETS cambió. */
    val apiService: ServiciosTickets
        @Synchronized get() {
            val url = CommonClass.URL_WS_TICKETS.let { if (it.endsWith("/")) it else "$it/" }
            val actual = servicio
            if (actual != null && url == urlActual) return actual
            val nuevo = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                // Las respuestas llegan en el hilo principal, como en el dispositivo.
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()
                .create(ServiciosTickets::class.java)
            servicio = nuevo
            urlActual = url
            return nuevo
        }
}
