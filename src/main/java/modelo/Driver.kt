/*
 * Driver profile record with only a no-argument constructor, so nombre, apellidoPaterno, sexo and
 * correo throw if they are read before being set.
 */
package modelo

import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

class Driver {

    lateinit var nombre:String
    lateinit var apellidoPaterno:String
    var apellidoMaterno:String? = null
    var foto_perfil:String? = null
    lateinit var sexo:String
    var direccion:String? = null
    var celular:String? = null
    /**
     * A null value here is filled with the server time when Firestore writes the object, and only
     * this class can call the setter.
     */
    @ServerTimestamp
    var fecha_registro:Date? = null
        private set
    lateinit var correo:String
    var uuid:String? = null
    var tarjeta:String? = null
    var token_sesion:String? = null
    var navegador = 0
    var banco:String? = null
    var clabe:String? = null
        private set
    /**
     * This is also a server timestamp, so a null value receives the time of the write.
     */
    @ServerTimestamp
    var statusDisponible:Date? = null
    var rating = 0
    var auto_predeterminado:String? = null
    var password:String? = null
    var token:String? = null
    var documentos_auto = false
    var zenrania = false
    var viaje_actual:String? = null
    var horaCancelacion:Date? = null
        private set
    var online = false
        private set
    var viajes_completados = 0
    var viajes_cancelados = 0
    var viajes_calificados = 0


    constructor() {}

}
