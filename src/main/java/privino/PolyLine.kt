/*
 * Holds a points string, empty until a value is assigned.
 */
package privino

class PolyLine {

    var points = ""
}
