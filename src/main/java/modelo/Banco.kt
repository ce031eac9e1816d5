/*
 * Pairs a bank name with a selection flag; the no-argument constructor leaves nombre unset until
 * it is assigned.
 */
package modelo

class Banco{
    lateinit var nombre:String
    var isSeleccionado:Boolean = false

    constructor() {}

    constructor(nombre: String, seleccionado: Boolean) {
        this.nombre = nombre
        this.isSeleccionado = seleccionado
    }

}
