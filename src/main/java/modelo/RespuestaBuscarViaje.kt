/*
 * The setter is private, so other classes can read status but not assign it, and it starts at 0.
 */
package modelo

class RespuestaBuscarViaje {
    var status = 0
        private set
}
