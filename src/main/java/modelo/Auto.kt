/*
 * Serializable vehicle record; its documentacionVehicular list holds DocumentosAuto, which is also
 * Serializable, so the list serializes along with the vehicle.
 */
package modelo

import java.io.Serializable

class Auto: Serializable {
    var predeterminado:Boolean = false
    var documentacionVehicular: ArrayList<DocumentosAuto> = arrayListOf()
    lateinit var documentId: String
    lateinit var placa: String
    var marca: String? = null
    var modelo: String? = null
    var anio: Int = 0
    var color: String? = null
    var foto_auto: String? = null

    var isEliminado:Boolean = false

    constructor() {}

    /**
     * Sets placa but not documentId, and reading documentId before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    constructor(marca: String?, modelo:String?, año:Int, placa:String, color: String?) {
        this.marca = marca
        this.modelo = modelo
        this.anio = año
        this.placa = placa
        this.color = color
    }

}
