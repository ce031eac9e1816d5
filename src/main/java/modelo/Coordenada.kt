/*
 * Holds a single string field, g, which must be assigned before it is read.
 */
package modelo

class Coordenada {
    lateinit var g:String
}
