/*
 * Wraps a nullable list of ListaMarcas, which stays null until it is assigned.
 */
package modelo

class Marca {

    var marca: ArrayList<ListaMarcas>? = null

}
