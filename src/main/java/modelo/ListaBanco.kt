/*
 * Wraps a nullable list of Banco entries, which stays null until it is assigned.
 */
package modelo

class ListaBanco {

    var bancos: ArrayList<Banco>? = null

}
