/*
 * Serializable record of one vehicle document, linked to its vehicle through id_auto.
 */
package modelo

import com.google.firebase.firestore.ServerTimestamp
import java.io.Serializable
import java.util.Date

class DocumentosAuto: Serializable {
    var documentId: String? = null
    lateinit var id_auto: String
    var status = 0
    lateinit var urlDocumento: String
    var orden:Int = 0
    @ServerTimestamp
    var fecha_registro: Date? = null
    lateinit var titulo:String

    /**
     * Sets neither id_auto nor documentId, and id_auto throws if it is read before it is assigned.
     */
    constructor(status: Int, urlDocumento: String, orden: Int, titulo: String) {
        this.status = status
        this.urlDocumento = urlDocumento
        this.orden = orden
        this.titulo = titulo
    }

    constructor() {}

}
