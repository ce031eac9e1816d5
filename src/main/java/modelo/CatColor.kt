/*
 * A color option made of a name, which must be set before it is read, and a selection flag that
 * starts false.
 */
package modelo

class CatColor {
    lateinit var nombre:String
    var isSeleccionado:Boolean = false
}
