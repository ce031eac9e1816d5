/*
 * Wraps the CatColor list, which throws if it is read before being assigned.
 */
package modelo

class ModeloColor {
    lateinit var colores:ArrayList<CatColor>
}
