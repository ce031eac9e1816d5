/*
 * Response body of the ticket registration call: an id, an optional message and a status, where 1
 * means saved.
 */
package ticket.crear_ticket

class NewTicket {
    private val id: String = ""
    private var mensaje: String? = null

    private var status: Int = 0

    fun getId(): String {
        return id
    }

    fun getMensaje(): String? {
        return mensaje
    }

    fun getStatus(): Int {
        return status
    }
}
