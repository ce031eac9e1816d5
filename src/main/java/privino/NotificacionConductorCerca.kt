/*
 * Decides from the driver's latest location whether to push "nearby" and "arrived" notifications
 * to the passenger, and updates the pickup buttons. porLlegar measures the distance from the
 * driver to the trip's pickup origin and compares it with two thresholds read from Paper storage.
 * Depending on the result, it calls notificacionLlegadaTokenArrivo or notificacionLlegadaToken,
 * and each posts one message through a Retrofit WS client. Two static flags on MapaConductor,
 * notificacionEnviadaArrivo and notificacionEnviada, limit each push to one send. porLlegar sets
 * them, and the network-failure callbacks clear them.
 */
package privino

import android.util.Log
import android.view.View
import android.widget.RelativeLayout

import io.paperdb.Paper

import modelo.DatosMensaje
import modelo.RespuestaNTF
import modelo.Rider
import modelo.Viaje

import mx.honeymustard.common.CommonClass

import remoto.WS

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/*=========================================================================*/
/*CLASE PARA GESTIONAR LAS NOTIFICACIONES AL PASAJERO CUANDO EL CONDUCTOR ESTA CERCA O HA LLEGADO*/
/*=========================================================================*/
class NotificacionConductorCerca {
    /*==========================================================================================================*/
    /*FUNCION PRINCIPAL PARA GESTIONAR SI ES LA NOTIFICACION DE PROXIMO A LLEGAR O DE YA LLEGO*/
    /*==========================================================================================================*/
    fun porLlegar(lastLocationDriver: android.location.Location, rider: Rider?, viaje:Viaje?, relativeRecoger:RelativeLayout,relativeIniciarViaje:RelativeLayout)
    {
        /*DISTANCIA ENTRE EL CONDUCTOR Y EL PASAJERO*/
        var distancia = 0f
        // With a null trip nothing happens: no distance, no push and no change to the two layouts.
        viaje?.let{ ve->
            /*============================================================================*/
            /*SI TENGO UN VIAJE ENTONCES OBTENGO LA POSICION DEL PASAJERO*/
            /*============================================================================*/
            val posicionPasajero = android.location.Location("")
            // The passenger point is always the trip's pickup origin, even when the trip is
            // already "En Curso".
            posicionPasajero.setLatitude(ve.coordenadasOrigenPasajero.latitude)
            posicionPasajero.setLongitude(ve.coordenadasOrigenPasajero.longitude)
            /*============================================================================*/
            /*OBTENGO LA POSICION DEL CONDUCTOR*/
            /*============================================================================*/
            val posicionConductor = android.location.Location("")
            // Only latitude and longitude are copied. distanceTo below returns the gap in meters,
            // and both thresholds are compared against that value.
            posicionConductor.latitude = lastLocationDriver.latitude
            posicionConductor.longitude = lastLocationDriver.longitude
            /*============================================================================*/
            /*SACO DISTANCIA*/
            /*============================================================================*/
            distancia = posicionPasajero.distanceTo(posicionConductor)
            /*============================================================================*/
            /*OBTENGO LA DISTANCIA A LA QUE SE LE ENVIA LA NOTIFICACION PARA CUANDO ESTA EN LLEGADA*/
            /*============================================================================*/
            val distanciaLlegada = Paper.book().read<Int>("notificacionLlegada")
            /*==========================================================================*/
            /*EJECUTO LA NOTIFICACION DE LLEGADA*/
            /*==========================================================================*/
            if (distancia <= (if (distanciaLlegada != 0 && distanciaLlegada != null) distanciaLlegada else 30).toFloat())
            {
                // Reached when the distance is at most the stored "notificacionLlegada" meters, or
                // 30 when that value is missing (null) or 0. Example: nothing is stored and the
                // driver is 25 m away, so 25 ≤ 30 enters here; the flag then stops later calls
                // from resending.
                if (!MapaConductor.notificacionEnviadaArrivo)
                {
                    // The flag is set only once a token was found and the push queued. With a null
                    // rider or token it stays false, so a later call tries again.
                    rider?.let{r->
                        r.token?.let {
                            notificacionLlegadaTokenArrivo(it,r.plataforma)
                            // This flag lives on MapaConductor, so it is shared across instances.
                            // It is set when the request is queued, and cleared again if the
                            // request fails, so the next update sends it again.
                            MapaConductor.notificacionEnviadaArrivo = true
                        } ?: Log.e("PUSH_", "EL RIDER ES NUL")
                    }
                    if (rider == null){
                        Log.e("PUSH_", "EL RIDER ES NUL")
                    }
                }
                else{
                    Log.e("PUSH_","YA SE HABIA ENVIADO "+MapaConductor.notificacionEnviadaArrivo)
                }
            }
            /*==========================================================================*/
            /*NOTIFICACION DE PROXIMO A LLEGAR*/
            /*==========================================================================*/
            val distanciaProximoLlegar = Paper.book().read<Int>("notificacionProximoLlegada")
            // The nearby threshold is the stored "notificacionProximoLlegada" meters, or 100 when
            // missing or 0. The two checks are independent: with the defaults, one call at 25 m
            // queues both pushes, while at 60 m only this one passes.
            if (distancia <= (if (distanciaProximoLlegar != 0 && distanciaProximoLlegar != null)distanciaProximoLlegar else 100 ).toFloat())
            {
                Log.e("PUSH_","ES MENOR , ENVIAR PUSH")
                // This push has its own flag, notificacionEnviada, so sending the arrival push
                // does not suppress it.
                if (!MapaConductor.notificacionEnviada)
                {
                    rider?.let{ri->
                        ri.token?.let {
                            notificacionLlegadaToken(it,ri.plataforma)
                            MapaConductor.notificacionEnviada = true
                        } ?: Log.e("PUSH_", "ekl token null")
                    }
                    if (rider == null){
                        Log.e("PUSH_", "ekl rider null")
                    }
                }
                else{
                    Log.e("PUSH_", "este no se debe enviar pke ya se envio")
                }
                /*=============================================================================*/
                /*CUANDO ESTOY CERCA DEL PASAJERO OCULTO RECOGER Y, SI EL VIAJE NO ESTA EN CURSO, MUESTRO INICIAR VIAJE*/
                /*=============================================================================*/
                relativeRecoger.visibility = View.GONE
                // These layout changes run on every call within the nearby threshold, whatever the
                // flags say. Recoger is hidden, and Iniciar viaje is shown only while the status
                // is not "En Curso".
                if(!ve.status.equals("En Curso")){
                    relativeIniciarViaje.visibility = View.VISIBLE
                }
            }
        }
    }
    /*==============================================================================================================*/
    /*NOTIFICACION DE LLEGADA DEL CONDUCTOR*/
    /*==============================================================================================================*/
    private fun notificacionLlegadaTokenArrivo(tokenPasajero: String, plataforma: String?)
    {
        Log.e("llegada",""+tokenPasajero)
        // A new Retrofit client and WS service are built on each send, pointed at
        // CommonClass.URL_FCM, with Gson converting the RespuestaNTF reply.
        val retrofit = Retrofit.Builder()
            .baseUrl(CommonClass.URL_FCM)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val apiService = retrofit.create(WS::class.java)

        /*TIPO NUEVO PUSH*/
        val mensaje = HashMap<String, String>()
        // The data map carries message, title and status. The status "Llegue" sets this push apart
        // from the "EstoyPorLlegar" one in notificacionLlegadaToken.
        mensaje.put("message", "Tu zouny ha llegado")
        mensaje.put("title", "Zouny")
        mensaje.put("status", "Llegue")

        /*NOTIFICACION*/
        val notificacion = HashMap<String,String>()
        notificacion.put("body","Tu zouny ha llegado")
        notificacion.put("title","Zouny")
        notificacion.put("sound","default")
        // For plataforma "Android" the fourth DatosMensaje argument is null, so only the data map
        // goes out. Any other value, null included, also attaches the notificacion map with body,
        // title and the default sound. Priority is "high" in both cases.
        val call = apiService.enviarNotificacionToken(if (plataforma == "Android") DatosMensaje(tokenPasajero, mensaje, "high",null) else DatosMensaje(tokenPasajero, mensaje, "high",notificacion))
        call.enqueue(object :
            Callback<RespuestaNTF> {
            // Only a body with success 1 is logged. A null body or another success value leaves
            // notificacionEnviadaArrivo set, so this push is not retried.
            override fun onResponse(call: Call<RespuestaNTF>, response: Response<RespuestaNTF>) {
                val respuesta = response.body()
                if (respuesta != null)
                {
                    if(respuesta.success == 1){
                        Log.e("viajeEnCurso", "Estas por Llegar =) ya llegué")
                    }
                }
            }

            // On a network failure the sent flag is cleared, so the next update retries.
            override fun onFailure(call: Call<RespuestaNTF>, t: Throwable) {
                Log.e("Arg",t.toString())
                MapaConductor.notificacionEnviadaArrivo = false
            }
        })
    }
    /*==============================================================================================================*/
    /*ENVIO UNA NOTIFICACION CUANDO ESTOY PROXIMO A SU POSICION*/
    /*==============================================================================================================*/
    private fun notificacionLlegadaToken(tokenPasajero: String,plataforma: String?)
    {
        Log.e("PUSH_",""+tokenPasajero)
        val retrofit = Retrofit.Builder()
            .baseUrl(CommonClass.URL_FCM)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val apiService = retrofit.create(WS::class.java)

        /*TIPO NUEVO PUSH*/
        val mensaje = HashMap<String, String>()
        mensaje.put("message", "Tu zouny está cerca")
        mensaje.put("title", "Zouny")
        mensaje.put("status", "EstoyPorLlegar")

        /*NOTIFICACION*/
        val notificacion = HashMap<String,String>()
        notificacion.put("body","Tu zouny está cerca")
        notificacion.put("title","Zouny")
        notificacion.put("sound","default")
        // Built the same way as in notificacionLlegadaTokenArrivo, including the platform rule for
        // the notification map.
        val call = apiService.enviarNotificacionToken(if (plataforma == "Android") DatosMensaje(tokenPasajero, mensaje, "high",null) else DatosMensaje(tokenPasajero, mensaje, "high",notificacion))
        call.enqueue(object :
            Callback<RespuestaNTF> {
            override fun onResponse(call: Call<RespuestaNTF>, response: Response<RespuestaNTF>) {
                val respuesta = response.body()
                if (respuesta != null)
                {
                    // Non-success results are logged with respuesta.failure. Like a null body,
                    // they keep notificacionEnviada true; only onFailure below allows a resend.
                    if(respuesta.success == 1){
                        Log.e("PUSH_", "Estas por Llegar 500 =)")
                    }else{
                        Log.e("PUSH_", "algo valio queso "+respuesta.failure)
                    }
                }
            }

            override fun onFailure(call: Call<RespuestaNTF>, t: Throwable) {
                Log.e("PUSH_",t.toString())
                MapaConductor.notificacionEnviada = false
            }
        })
    }
}
