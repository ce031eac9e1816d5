/*
 * Serializable ticket record holding a subject, description, status, profile and messages keyed by
 * string.
 */
package modelo

import ticket.ver_ticket.MensajeTicket
import java.io.Serializable
import java.util.Date
import java.util.HashMap

class Ticket: Serializable {
    lateinit var documentId: String

    var id: String? = null

    lateinit var fecha_registro: Date
    var asunto: String? = null
    var descripcion:String? = null
    var status = 0
    var perfil: String? = null
    /**
     * This is a val of read-only Map type that starts empty, and this class offers no way to add
     * messages or replace the map.
     */
    val mensajes:Map<String, MensajeTicket> = HashMap()


    constructor() {}

    /**
     * Sets neither documentId nor fecha_registro, and both throw if they are read before being
     * assigned.
     */
    constructor(asunto: String?, descripcion: String?, status: Int, perfil: String?) {
        this.asunto = asunto
        this.descripcion = descripcion
        this.status = status
        this.perfil = perfil
    }

}
