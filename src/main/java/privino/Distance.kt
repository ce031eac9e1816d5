/*
 * Distance of a route leg as parsed by Gson; DibujaCamino divides value by 1000 into kmEstimado.
 */
package privino

class Distance {
    var text: String = ""
    var value: Int = 0

}
