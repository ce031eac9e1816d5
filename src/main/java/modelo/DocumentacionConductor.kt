package modelo

import java.io.Serializable

/**
 * One personal document of the driver. DocumentId is the key of the entry in the
 * DocumentacionPersonal index and names the document in DOCUMENTACION_CONDUCTOR.
 */
class DocumentacionConductor: Serializable {
    var DocumentId: String = ""
    var titulo: String = ""
    var urlDocumento: String? = null
    /**
     * 0 no document, 1 approved, 2 rejected, 3 under review.
     */
    var status = 0

    constructor() {}

}
