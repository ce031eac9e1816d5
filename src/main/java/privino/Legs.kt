/*
 * One route leg: distance, duration, start and end address and location, plus its Steps.
 */
package privino

import java.util.ArrayList

class Legs {

    var distance = Distance()

    var duration = Duration()

    var end_address = ""

    var start_address = ""

    var end_location = Location()

    var start_location = Location()

    var steps = ArrayList<Steps>()
}
