/*
 * A model entry with a nullable name and document id plus a selection flag that starts false.
 */
package modelo

class Modelo {
    var nombre:String? = null
    var documentID:String? = null
    var isSeleccionado:Boolean = false

    constructor() {}

}
