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
import telletro.SolicitudViaje
import ticket.ver_ticket.VerTicket
import utilerias.AppLifecycleObserver

/**
 * Recibe los mensajes push. Datos de un mensaje:
 * - "tipo" = "solicitud": "documentoViajePasajero" (id del viaje), "tokenRider", "ratingPasajero",
 *   "idPasajero"; abre SolicitudViaje si el conductor está en línea y libre.
 * - "tipo" = "ticket": "tiketId"; abre VerTicket.
 * Sin "tipo", se deduce de la clave presente ("tiketId" o "documentoViajePasajero").
 */
class ServicioNotificaciones : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val datos = message.data
        val tipo = datos[TIPO] ?: when {
            datos.containsKey(TIKET_ID) -> TIPO_TICKET
            datos.containsKey(ID_VIAJE) -> TIPO_SOLICITUD
            else -> null
        }
        when (tipo) {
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
        if (!enLinea || enViaje || solicitudPendiente(preferencias.getBoolean("solicitudViaje", false),
                preferencias.getLong(HORA_SOLICITUD, 0L))
        ) {
            Log.e(TAG, "Solicitud ignorada: onLine=$enLinea enViaje=$enViaje")
            return
        }
        preferencias.edit()
            .putBoolean("solicitudViaje", true)
            .putLong(HORA_SOLICITUD, System.currentTimeMillis())
            .commit()

        Paper.book().write(ID_VIAJE, idViaje)
        val intent = Intent(applicationContext, SolicitudViaje::class.java)
        intent.putExtra(ID_VIAJE, idViaje)
        intent.putExtra(TOKEN_RIDER, datos[TOKEN_RIDER])
        intent.putExtra(RATING_PASAJERO, datos[RATING_PASAJERO])
        intent.putExtra(ID_PASAJERO, datos[ID_PASAJERO])
        intent.putExtra("activo", AppLifecycleObserver.activo)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * SolicitudViaje baja "solicitudViaje" al aceptar o al agotar el tiempo, pero no cuando el
     * viaje se cancela o ya no está disponible; pasado el tiempo de espera la bandera ya no cuenta.
     */
    private fun solicitudPendiente(bandera: Boolean, hora: Long): Boolean {
        if (!bandera) return false
        var espera = Paper.book().read<Int>("segundosEsperaViaje") ?: 0
        if (espera <= 0) espera = 15
        return System.currentTimeMillis() - hora < espera * 1000L + MARGEN_MS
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
        /** Clave propia en "infoDriver": cuándo se abrió la última solicitud. */
        const val HORA_SOLICITUD = "horaSolicitudViaje"
        private const val MARGEN_MS = 5000L
    }
}
