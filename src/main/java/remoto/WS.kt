package remoto

import modelo.DatosMensaje
import modelo.RespuestaNTF
import mx.honeymustard.common.CommonClass
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/** Envío de notificaciones por la API HTTP legacy de FCM (base CommonClass.URL_FCM). */
interface WS {

    /**
     * La clave de servidor sale de CommonClass.KEY_FCM al llamar; si está vacía el encabezado
     * Authorization no se envía (Retrofit omite un @Header null).
     */
    @Headers("Content-Type: application/json")
    @POST("fcm/send")
    fun enviarNotificacionToken(
        @Body datos: DatosMensaje,
        @Header("Authorization") autorizacion: String? = CommonClass.KEY_FCM.takeIf { it.isNotEmpty() }?.let { "key=$it" }
    ): Call<RespuestaNTF>
}
