/*
 * One make with a nullable list of ListaModelos and a selection flag.
 */
package modelo

class ListaMarcas {
    lateinit var nombre_marca:String
    var modelos: ArrayList<ListaModelos>? = null
    var id:String? = null
    var isSeleccionado:Boolean = false

    constructor() {}

}
