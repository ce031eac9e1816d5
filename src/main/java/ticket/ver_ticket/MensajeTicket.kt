package ticket.ver_ticket

import java.io.Serializable
import java.util.Date

/**
 * One message of a support ticket. email tells whose message it is.
 */
class MensajeTicket: Serializable {
    var id: String? = null
    var texto: String? = null
    var fecha_registro: Date? = null
    var email: String? = null

    constructor() {}

}
