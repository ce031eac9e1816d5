package notificaciones

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.paperdb.Paper
import mx.honeymustard.common.CommonClass
import telletro.BroadcastService
import ticket.ver_ticket.VerTicket

/**
 * Recibe los mensajes push. Datos de un mensaje:
 * - "tipo" = "solicitud": "documentoViajePasajero" (id del viaje), "tokenRider", "ratingPasajero",
 *   "idPasajero"; si el conductor está en línea y libre, BroadcastService abre SolicitudViaje.
 * - "tipo" = "ticket": "tiketId"; abre VerTicket.
 */
class ServicioNotificaciones : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val datos = message.data
        when (datos[TIPO]) {
            TIPO_SOLICITUD -> solicitudViaje(datos)
            TIPO_TICKET -> abrirTicket(datos)
            else -> Log.e(TAG, "Mensaje sin tipo conocido: ${datos.keys}")
        }
    }

    /** Guarda el token nuevo en el documento del conductor con sesión, como hace FuncionesLogin. */
    override fun onNewToken(token: String) {
        val usuario = FirebaseAuth.getInstance().currentUser ?: return
        FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES)
            .document(usuario.uid).update("token", token)
    }

    private fun solicitudViaje(datos: Map<String, String>) {
        val idViaje = datos[ID_VIAJE]
        if (idViaje.isNullOrEmpty()) return

        // Banderas de "infoDriver": en línea, sin viaje y sin otra solicitud en pantalla
        val preferencias = applicationContext.getSharedPreferences("infoDriver", Context.MODE_PRIVATE)
        val enLinea = preferencias.getBoolean("onLine", false)
        val enViaje = preferencias.getBoolean("enViaje", false)
        if (!enLinea || enViaje || preferencias.getBoolean("solicitudViaje", false)) {
            Log.e(TAG, "Solicitud ignorada: onLine=$enLinea enViaje=$enViaje")
            return
        }
        Paper.book().write(ID_VIAJE, idViaje)
        // BroadcastService abre SolicitudViaje con estos datos; se detiene antes para que cada
        // solicitud corra su propia cuenta (el servicio no se detiene solo).
        val intent = Intent(applicationContext, BroadcastService::class.java)
        intent.putExtra(ID_VIAJE, idViaje)
        intent.putExtra(TOKEN_RIDER, datos[TOKEN_RIDER].orEmpty())
        intent.putExtra(RATING_PASAJERO, datos[RATING_PASAJERO].orEmpty())
        intent.putExtra(ID_PASAJERO, datos[ID_PASAJERO].orEmpty())
        stopService(intent)
        startService(intent)
    }

    private fun abrirTicket(datos: Map<String, String>) {
        val tiketId = datos[TIKET_ID]
        if (tiketId.isNullOrEmpty()) return
        val intent = Intent(applicationContext, VerTicket::class.java)
        intent.putExtra(TIKET_ID, tiketId)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    companion object {
        private const val TAG = "ServicioNotificaciones"
        const val TIPO = "tipo"
        const val TIPO_SOLICITUD = "solicitud"
        const val TIPO_TICKET = "ticket"
        const val ID_VIAJE = "documentoViajePasajero"
        const val TOKEN_RIDER = "tokenRider"
        const val RATING_PASAJERO = "ratingPasajero"
        const val ID_PASAJERO = "idPasajero"
        const val TIKET_ID = "tiketId"
    }
}
