/*
 * Carries a code plus trip-related context; idViaje, idGanancia and location throw if they are
 * read before being set.
 */
package modelo

import android.location.Location
import telletro.SolicitudViaje

class CodigoApp {
    var codigo = 0
    var instancia: SolicitudViaje? = null
    lateinit var idViaje: String
    lateinit var idGanancia: String
    var comentario = ""
    lateinit var location: Location
    var pasajeroID:String? = null
}
