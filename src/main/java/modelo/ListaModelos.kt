/*
 * One model, linked to a make through id_marca, with a selection flag.
 */
package modelo

class ListaModelos {
    lateinit var nombre_modelo:String
    var id_marca:String? = null
    var id:String? = null
    var isSeleccionado:Boolean = false

    constructor() {}

}
