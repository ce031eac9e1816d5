/*
 * Duration of a route leg as parsed by Gson; DibujaCamino divides value by 60 into minutes.
 */
package privino

class Duration {
    var text: String = ""
    var value: Int = 0

}
