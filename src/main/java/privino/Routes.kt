/*
 * One route of the reply, holding its list of Legs.
 */
package privino

import java.util.ArrayList

class Routes {

    var legs = ArrayList<Legs>()
}
