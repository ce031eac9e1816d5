package privino

/**
 * One step of a route leg; only its encoded polyline is read.
 */
class Steps {

    var polyline = PolyLine()
}
